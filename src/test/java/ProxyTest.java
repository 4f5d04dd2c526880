import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** CharonLocal and TestAppl, each run as a program against a remote Charon server on 8087. */
@RunWith(Parameterized.class)
public class ProxyTest {
    @Parameters(name = "{0}")
    public static List<String> programs() {
        return List.of("CharonLocal", "TestAppl");
    }

    @Parameter
    public String program;
    ServerSocket remote;
    Thread peer;
    Child child;

    @After
    public void stop() throws Exception {
        if (child != null) child.stop();
        if (remote != null) remote.close();
        // Closing remote makes the blocked accept throw, so the thread returns and this join
        // finishes.
        if (peer != null) peer.join();
    }

    /** A remote Charon server in a few lines: answers each request with a page that holds its first line. */
    void startRemote() throws IOException {
        remote = new ServerSocket(8087);
        peer = new Thread(() -> {
            while (true) {
                try (Socket connection = remote.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
                    // One connection may carry several requests, each being its first line plus
                    // lines up to the marker.
                    for (String first = in.readLine(); first != null; first = in.readLine()) {
                        while (!in.readLine().equals("@#$%^")) { }
                        // The PrintWriter autoflushes on println, so the page leaves at once.
                        out.println("<html>\n" + first + "\n</html>");
                    }
                } catch (IOException e) {
                    // Any I/O error, including the one caused by closing remote, ends the thread.
                    return;
                }
            }
        });
        peer.start();
    }

    @Test
    public void streamsThePageOfEachRequestBackWhole() throws Exception {
        startRemote();
        child = new Child(program);
        child.await("socket is accepting now...");
        for (int i = 1; i <= 3; i++) requestPage(i);
    }

    void requestPage(int i) throws IOException {
        try (Socket browser = new Socket("127.0.0.1", 8085)) {
            browser.setSoTimeout(10000);
            String request = "GET http://127.0.0.1:8000/" + i + ".html HTTP/1.1";
            browser.getOutputStream().write((request + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            // readAllBytes reads until the program closes the connection, so the check also
            // requires a close after one page.
            assertEquals("<html>\n" + request + "\n</html>\n", new String(browser.getInputStream().readAllBytes()));
        }
    }

    @Test
    public void refusesAConnectionFromAnotherAddressAndServesOn() throws Exception {
        startRemote();
        child = new Child(program);
        child.await("socket is accepting now...");
        new Socket("127.0.0.1", 8085, InetAddress.getByName("127.0.0.2"), 0).close();
        child.await("Warning: unauthorized access from 127.0.0.2");
        requestPage(1);
    }

    @Test
    public void endsWhenNoRemoteServerListens() throws Exception {
        // startRemote is not called here, so nothing listens on 8087.
        child = new Child(program);
        child.await("Conection not established with server");
        // waitFor returns false if the process still runs after ten seconds, so the program must
        // exit on its own.
        assertTrue(child.process.waitFor(10, SECONDS));
    }
}
