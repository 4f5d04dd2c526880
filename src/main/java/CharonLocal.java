/*
 * Relays requests from local clients to a remote server and streams the reply back. It listens on
 * port 8085 and serves only clients from 127.0.0.1. For each client it forwards the request lines
 * up to the first blank line, then a marker line. It then copies the remote reply back until a
 * line containing "</html>" or end of stream. A new remote connection on port 8087 is opened for
 * every pass of the accept loop, and the static fields hold that pass's socket and writers. Any
 * IOException ends the loop and the program.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

class CharonLocal {

        static ServerSocket server;
        static Socket remoteSocket;
        static PrintWriter out,ClientOut;
        public static void main(String args[])
    {
    
       // One handler covers the whole loop, so a failed remote connect or any socket error stops
       // the relay for good instead of skipping one client.
       try{

            server = new ServerSocket(8085);
            while(true)
            {
                   // The remote connection is opened before accept blocks, so each client gets a
                   // fresh one; it is closed at the end of the pass or when a client is rejected.
                   remoteSocket = new Socket("charon-server.example",8087);
                   // Autoflush is on, so each forwarded line leaves at once rather than waiting
                   // for close.
                   ClientOut = new PrintWriter(remoteSocket.getOutputStream(),true);
                   System.out.println("socket is accepting now...");
                   Socket clientSocket = server.accept();
                      String remote_host=clientSocket.getInetAddress().getHostAddress();
                      if(!remote_host.equals("127.0.0.1")) {
                        System.out.println(" ===================== ");
                        System.out.println(" Warning: unauthorized access from "+remote_host);
                        clientSocket.close();
                        remoteSocket.close();
                        continue;
                      }
                   System.out.println(clientSocket.toString());
                   BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                   String htmlLine = in.readLine();
                        // Stops at the blank line that ends a header block, or at end of stream,
                        // so lines after the blank line are not forwarded.
                        while(htmlLine != null && !htmlLine.equals(""))
                        {           
           			try{   
					System.out.println(htmlLine);
                                         
					ClientOut.println(htmlLine);
                                         htmlLine = in.readLine();
				}catch(java.lang.NullPointerException e) { }
                          }
                       System.out.println("request forwarded!");
                       // This fixed marker follows the last forwarded line and marks the end of
                       // the request on the remote stream.
                       ClientOut.println("@#$%^");

                      
                     //streaming back the data to the client
                         boolean done = false;
                   	 out = new PrintWriter(clientSocket.getOutputStream(),true);
			 BufferedReader xmlIn = new BufferedReader(new InputStreamReader(remoteSocket.getInputStream()));
			 System.out.println("Start receiving...");
			 htmlLine = xmlIn.readLine();

			 while(!done && htmlLine != null)
			 {   
			   try{  
			        out.println(htmlLine);
			 	// The line containing "</html>" is still sent before copying stops; e.g. remote
			 	// lines "<html>" and "x</html>" both reach the client, then the loop ends.
			 	if(htmlLine.indexOf("</html>",0)<0) htmlLine = xmlIn.readLine();
			 	else done =true;
			   }catch(java.lang.NullPointerException e) { done=true; }
			 }

			 System.out.println("done");
                      
                      // Closing these ends this client's remote session; the next pass opens a new
                      // connection.
                      if(ClientOut!=null) ClientOut.close();
                      if(xmlIn !=null) xmlIn.close();
                      if(remoteSocket!=null) remoteSocket.close(); 
                      clientSocket.close();
        	}//while        
         
       }catch(IOException e) { System.out.println("Conection not established with server "+e); }

    }
}
