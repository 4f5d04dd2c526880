import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A program of this project started as its own process, the way a user starts it; its output goes to a file. */
class Child {
    final Process process;
    final File log;

    Child(String... args) throws IOException {
        log = File.createTempFile("child", ".log");
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djdk.net.hosts.file=stubs/hosts"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Waits up to ten seconds for the output to hold the text. */
    void await(String text) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            if (Files.readString(log.toPath()).contains(text)) return;
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + Files.readString(log.toPath()));
    }

    void stop() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }
}
