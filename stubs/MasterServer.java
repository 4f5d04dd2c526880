// Stand-in for the WebFlow master server, a host outside this project: it serves a WebFlowContext whose
// addNewModule makes a CharonServer object and returns it and whose removeModule drops that object,
// writes the master's IOR to the file named on its command line, and prints each call it gets.
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;

import WebFlow.Charon._CharonServerImplBase;
import WebFlow._WebFlowContextImplBase;

public class MasterServer {

    public static void main(String[] args) throws Exception {
        Properties loopback = new Properties();
        loopback.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        ORB orb = ORB.init(args, loopback);
        Map<String, String> modules = new HashMap<>();
        _WebFlowContextImplBase master = new _WebFlowContextImplBase() {
            public org.omg.CORBA.Object addNewModule(String name) {
                System.out.println("addNewModule(\"" + name + "\")");
                _CharonServerImplBase module = new _CharonServerImplBase() {
                    public void test() { System.out.println("test() on module " + name); }
                };
                orb.connect(module);
                modules.put(orb.object_to_string(module), name);
                return module;
            }

            public void removeModule(org.omg.CORBA.Object module) {
                System.out.println("removeModule(" + modules.remove(orb.object_to_string(module)) + ")");
                orb.disconnect(module);
            }
        };
        orb.connect(master);
        try (FileWriter ior = new FileWriter(args[0])) { ior.write(orb.object_to_string(master)); }
        System.out.println("master ready");
        orb.run();
    }
}
