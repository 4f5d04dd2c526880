/*
 * Each test starts MasterServer and then MyCharon as separate processes through Child, and checks
 * them only by polling their logs and by connecting to port 8085 as a browser would. MasterServer
 * writes its IOR to a temp file, and MyCharon gets that file's URL on its command line. The tests
 * cover registering the module, printing and closing requests, refusing another address, failing
 * on a bad or missing IOR, and removing the module when 8085 is taken.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MyCharon run as a program against the master server stand-in. */
public class MyCharonTest {
    Child master, charon;
    File ior;

    @Before
    public void startMaster() throws Exception {
        ior = File.createTempFile("master", ".ior");
        master = new Child("MasterServer", ior.getPath());
        // MasterServer prints this only after writing its IOR, so no MyCharon can read a
        // half-written file.
        master.await("master ready");
    }

    @After
    public void stop() throws Exception {
        master.stop();
        // A test may stop before starting MyCharon, which leaves this null.
        if (charon != null) charon.stop();
    }

    Child startCharon(String url) throws Exception {
        // Keeping it in the field lets stop() kill it even when the test fails later.
        return charon = new Child("WebFlow.Charon.MyCharon", url);
    }

    @Test
    public void registersItsModuleWithTheMaster() throws Exception {
        startCharon(ior.toURI().toString());
        // Both lines must appear together and in this order: the master registers the module and
        // then serves test() on it.
        master.await("addNewModule(\"Charon\")\ntest() on module Charon");
    }

    @Test
    public void printsTheFirstLineOfEachRequestAndClosesIt() throws Exception {
        startCharon(ior.toURI().toString()).await("waiting for requests...");
        for (int i = 1; i <= 3; i++) request("/page" + i);
    }

    void request(String path) throws Exception {
        try (Socket browser = new Socket("127.0.0.1", 8085)) {
            browser.setSoTimeout(10000);
            browser.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
            // The request line followed directly by the waiting message shows that only the first
            // line is printed before accepting again.
            charon.await("GET " + path + " HTTP/1.1\nwaiting for requests...");
            // A -1 means MyCharon closed the connection without sending anything, and the timeout
            // turns a hang into a failure.
            assertEquals(-1, browser.getInputStream().read());
        }
    }

    @Test
    public void refusesAConnectionFromAnotherAddressAndServesOn() throws Exception {
        startCharon(ior.toURI().toString()).await("waiting for requests...");
        new Socket("127.0.0.1", 8085, InetAddress.getByName("127.0.0.2"), 0).close();
        charon.await("Warning: unauthorized access from 127.0.0.2");
        request("/again");
    }

    @Test
    public void cannotConnectWithoutTheMastersIor() throws Exception {
        startCharon("no url").await("getIORfromURL:no url is not a parseable URL");
        charon.await("Cannot connect to the master server");
        // startCharon replaces the field, so the first process must be killed here.
        charon.stop();
        startCharon("file:/nowhere/master.ior").await("getIORfromURL:java.io.FileNotFoundException");
        charon.await("Cannot connect to the master server");
    }

    @Test
    public void removesItsModuleWhenItCannotListen() throws Exception {
        // Holding the port makes MyCharon's listen fail, and the try frees it once the check is
        // done.
        try (ServerSocket taken = new ServerSocket(8085)) {
            startCharon(ior.toURI().toString()).await("Conection not established with server");
            master.await("removeModule(Charon)");
        }
    }
}
