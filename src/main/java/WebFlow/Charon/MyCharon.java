/*
 * Registers a module named "Charon" with a CORBA master context, then runs a loopback-only
 * listener on port 8085. The constructor first calls connect. That method starts the ORB with the
 * given URL, reads the master's stringified object reference from that URL and narrows it. It then
 * asks the master for a new module and calls test on it. Only after this does the accept loop
 * start. Each accepted local client has one line read and printed, and is then closed without a
 * reply. If the listener fails with an IOException, the module is removed from the master when one
 * was reached.
 */
package WebFlow.Charon;

import WebFlow.WebFlowContext;
import WebFlow.WebFlowContextHelper;
import WebFlow.submitJob.submitJob;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.omg.CORBA.ORB;

public class MyCharon
{
    public ORB orb;
    public String IorURL;
  
    public WebFlowContext master;
    public CharonServer charon; 

    public submitJob submit;
    /**
     * Kept after registration so the same reference can be passed to removeModule when the
     * listener fails.
     */
    org.omg.CORBA.Object och, osj;
    String TargetServer;
    ServerSocket server;
    PrintWriter out;
    boolean autoflush;
    String htmlLine;

    public static void main(String args[]) {
        // The first argument is the URL from which the master's stringified reference is read; it
        // is required, as args[0] is read directly.
        new MyCharon(args[0]);
    }
    
    public MyCharon(String url) 
    { 
        // If the master cannot be reached, connect returns early and the listener below still
        // starts, with master left null.
        connect(url);
        BufferedReader socketIn;
          
       try{
              server = new ServerSocket(8085);  
        
            while(true) 
            {
            
                System.out.println("waiting for requests...");
                Socket clientSocket = server.accept();
                   String remote_host=clientSocket.getInetAddress().getHostAddress();
                   if(!remote_host.equals("127.0.0.1")) {
                         System.out.println(" ===================== ");
                         System.out.println(" Warning: unauthorized access from "
                                                                        +remote_host);
                         clientSocket.close();
                         continue;
                   }
                    socketIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                    // Only the first line of each request is read and printed; nothing is sent
                    // back before the socket is closed.
                    String str=socketIn.readLine();
                    System.out.println(str);
                    clientSocket.close();
            
            }//while        
               
         }catch(IOException e) { System.out.println("Conection not established with server "+e); 
                                 // Unregisters the module added in connect, but only when a master
                                 // was found.
                                 if(master != null) master.removeModule(och);      }
    
    }

    public void connect(String url) {
        initializeORB(url);
        master = getMasterServer(url);
        // Null here means getMasterServer caught an error while reading or narrowing the
        // reference.
        if(master == null) {
            System.out.println("Cannot connect to the master server");
            return;
        }


        // The master creates the module and returns a generic object reference, which is narrowed
        // to the CharonServer interface before use.
        och = master.addNewModule("Charon");
        charon = CharonServerHelper.narrow(och);
	
	charon.test();

    }


    /**
     * initializeORB()- Initialize the ORB
     */
    public void initializeORB(String url) {
	
        Properties orbProps = System.getProperties();
	// The ORB implementation classes are chosen through system properties, which are written back
	// globally and also passed to ORB.init.
	orbProps.put("org.omg.CORBA.ORBClass", "com.ooc.CORBA.ORB");
	orbProps.put("org.omg.CORBA.ORBSingletonClass", "com.ooc.CORBA.ORBSingleton");
	System.setProperties(orbProps);
	String[] args = new String[1];
	// The URL becomes the ORB's only command-line argument.
	args[0] = url;

        orb = ORB.init(args,orbProps);
    }


    public WebFlowContext getMasterServer(String url) {
	WebFlowContext t_master = null;

	try {
	    // Returns an empty string on any failure, so string_to_object may throw; the catch below
	    // turns that into a null result.
	    String ior = getIORFromURL(url);

	    org.omg.CORBA.Object obj = orb.string_to_object(ior);
	    t_master = WebFlowContextHelper.narrow(obj); 

	}
	catch(Exception e) {
	    System.out.println("getMasterServer: " + e);
	}

	return t_master;
    }
  

    /**
     * Joins all lines read from the URL with no separator; e.g. lines "ab" and "cd" give "abcd".
     */
    public String getIORFromURL(String url) {
	String ior = "";
	URL proxyURL = null;
	DataInputStream urlData = null;

	try {
	    proxyURL = new URL(url);
	}
	catch(MalformedURLException e) {
	    System.out.println("getIORfromURL:" + url + " is not a parseable URL");
	    System.out.println("getIORfromURL:" + e);
	    return ior;
	}

	try {
	    urlData = new DataInputStream(proxyURL.openStream());
	} catch(Exception e) {
	    System.out.println("getIORfromURL:" + e);

	    return ior;
	}

	// read the stringified proxy IOR
	try {
	    String line = null;

	    while ((line = urlData.readLine()) != null) {
		ior = ior+line;
	    }
	    urlData.close();
	}
	catch(Exception e) {
	    System.out.println("getIORfromURL:" + e);
	    // A read error returns whatever was joined before the error, which may be partial.
	    return ior;	    
	}

	return ior;
    }

}
