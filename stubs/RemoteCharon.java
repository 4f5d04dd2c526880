// Stand-in for the remote Charon server, which lies outside this project: it listens on 8087 and, for
// each request a client sends on a connection (its lines up to "@#$%^"), fetches the page named by the
// URL on the request line from the web server that URL names and sends the response back line by line.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class RemoteCharon {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(8087);
        while (true) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println(line);
                    URL url = new URL(line.split(" ")[1]);
                    while (line != null && !line.equals("@#$%^")) line = in.readLine();
                    try (Socket web = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
                        web.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: "
                                + url.getAuthority() + "\r\n\r\n").getBytes());
                        BufferedReader page = new BufferedReader(new InputStreamReader(web.getInputStream()));
                        for (String l = page.readLine(); l != null; l = page.readLine()) out.println(l);
                    }
                }
            } catch (IOException e) { System.out.println(e); }
        }
    }
}
