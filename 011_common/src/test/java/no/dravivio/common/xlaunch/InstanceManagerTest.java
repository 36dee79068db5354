package no.dravivio.common.xlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.rpc.AxxRpcException;
import no.dravivio.common.rpc.XMLRPCServer;

import org.apache.xmlrpc.XmlRpcClient;
import org.junit.Test;

/**
 * A second start of an application that runs already is handed to the running instance.
 */
public class InstanceManagerTest {

    /** The plugin of the test application: remembers the requests it takes over. */
    public static class DemoPlugin extends XLaunchPlugin {
        static final Vector received = new Vector();

        public ArgumentParser getArgumentParser() {
            return new ArgumentParser();
        }

        public void setApplication(Object app) {
        }

        public Object call(String method, Vector params) throws AxxRpcException {
            if (!"execute".equals(method)) {
                throw new AxxRpcException(30, method);
            }
            received.add(params.elementAt(0));
            return Boolean.TRUE;
        }
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static Object call(XmlRpcClient c, String method, Object arg) throws Exception {
        Vector v = new Vector();
        if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            for (int i = 0; i < a.length; i++) {
                v.add(a[i]);
            }
        } else if (null != arg) {
            v.add(arg);
        }
        return c.execute("InstanceManager." + method, v);
    }

    @Test
    public void secondStartIsSentToTheRunningInstance() throws Exception {
        ServiceProfile before = ApplicationRunner.getCurrentProfile();
        ServiceProfile profile = new ServiceProfile("NMClient");
        TestProfile.set(profile);
        profile.setProperty("XLaunch.Demo.plugin", DemoPlugin.class.getName());
        int port = freePort();
        InstanceManager im = new InstanceManager();
        Properties p = new Properties();
        p.setProperty("InstanceManager.port", String.valueOf(port));
        im.init(p);
        im.startup();
        XMLRPCServer app = null;
        try {
            assertTrue(im.isReady());
            XmlRpcClient client = new XmlRpcClient("http://127.0.0.1:" + port + "/");
            Hashtable start = new Hashtable();
            start.put(ArgumentParser.APPLICATION, "Demo");
            start.put("ne", "NE:127.0.0.1");

            Hashtable first = (Hashtable) call(client, "send", start);
            assertEquals("launch", first.get("result"));
            assertEquals("Demo", first.get("parameter"));

            // the launched application serves its plugin and registers its location
            int appPort = freePort();
            app = new XMLRPCServer(appPort, appPort);
            app.addHandler(XLaunchPlugin.HANDLER, new DemoPlugin());
            String location = "http://127.0.0.1:" + app.getPort() + "/";
            assertEquals(Boolean.TRUE, call(client, "register", new Object[] {"Demo", location}));
            Hashtable state = (Hashtable) call(client, "getstate", null);
            assertEquals(location, ((Hashtable) state.get("map")).get("Demo"));

            Hashtable second = (Hashtable) call(client, "send", start);
            assertEquals("sent", second.get("result"));
            assertEquals(1, DemoPlugin.received.size());
            assertEquals("NE:127.0.0.1", ((Hashtable) DemoPlugin.received.get(0)).get("ne"));
        } finally {
            if (null != app) {
                app.shutdown();
            }
            im.shutdown();
            TestProfile.set(before);
        }
    }
}
