/*
 * Relays requests from local clients through one shared remote connection. It listens on port 8085
 * and serves only clients from 127.0.0.1. For each client it forwards the request lines up to the
 * first blank line, followed by a marker line. It then copies reply lines back until one contains
 * "</html>" or the stream ends. The remote socket and its writer are opened once before the loop
 * and reused for every client. Any IOException ends the program.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

class TestAppl {

        static ServerSocket server;
        static Socket remoteSocket;
        static PrintWriter out,ClientOut;
        public static void main(String args[])
    {
        try{
             
          
            server = new ServerSocket(8085);     
            // Opened once and never closed inside the loop, so every client's request travels over
            // this same connection.
            remoteSocket = new Socket("charon-server.example",8087);
            ClientOut = new PrintWriter(remoteSocket.getOutputStream(),true);
        
             
            while(true)
            {
                   System.out.println("socket is accepting now...");
                   Socket clientSocket = server.accept();
                      String remote_host=clientSocket.getInetAddress().getHostAddress();
                      if(!remote_host.equals("127.0.0.1")) {
                        System.out.println(" ===================== ");
                        System.out.println(" Warning: unauthorized access from "+remote_host);
                        clientSocket.close();
                        // Only the client is closed here; the shared remote connection stays open
                        // for later clients.
                        continue;
                      }

                   BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                   String htmlLine = in.readLine();
                        // The blank line ends the forwarded part; without it, reading would run
                        // until the client closes its side.
                        while(htmlLine != null && !htmlLine.equals(""))
                        {           
           			try{   
					System.out.println(htmlLine);
					//forward to the remote Charon server
					ClientOut.println(htmlLine);
                                        htmlLine = in.readLine();
				}catch(java.lang.NullPointerException e) { }
                          }
                      
                    
                       System.out.println("Written to file");
                       // Same end-of-request marker as in the per-request relay, written to the
                       // shared stream.
                       ClientOut.println("@#$%^");
                      
                     //streaming back the data to the local client
                         boolean done = false;
                   	 out = new PrintWriter(clientSocket.getOutputStream(),true);
			 // A fresh reader is wrapped around the same remote input stream for each client.
			 BufferedReader xmlIn = new BufferedReader(new InputStreamReader(remoteSocket.getInputStream()));
			 System.out.println("Start receiving...");
			 htmlLine = xmlIn.readLine();

			 while(!done && htmlLine != null)
			 {   
			   try{  
			        out.println(htmlLine);
			 	// Copying stops after sending the first line that contains "</html>", or at end of
			 	// stream.
			 	if(htmlLine.indexOf("</html>",0)<0) htmlLine = xmlIn.readLine();
			 	else done =true;
			   }catch(java.lang.NullPointerException e) { done=true; }
			 }

			 System.out.println("done");
                         
                          // Only the client socket is closed; the remote socket and writer remain
                          // in use for the next request.
                          clientSocket.close();
        	}//while        
         
       }catch(IOException e) { System.out.println("Conection not established with server"+e); }
         
    }
}
