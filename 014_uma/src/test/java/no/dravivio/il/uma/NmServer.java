package no.dravivio.il.uma;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProxy;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.security.CallbackObjectImpl;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;
import no.dravivio.mgt.server.IClientMgtService;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The NMServer profile of res/config started in a process of its own, from a copy of res/config,
 * res/mibs and res/report in a temporary folder, with AXXEDGE network elements: stand-in NEs
 * (processes of their own) serving the values of res/config/sim/127.0.0.2.sim on SNMP port 161 of
 * their loopback addresses, loaded by the server (NeLoaderProbeService). A stand-in NE given with
 * a UMA user answers UMA at the ports of the server's settings (uma/uma.properties) and accepts no
 * SNMP community but those of its UMA sessions. The tests log in as admin as a client does; the
 * helpers after start() ask the server and the NEs as the tests of the NE models do.
 */
public final class NmServer {

    private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
    private static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    private static final String READY = "Application \"NMServer\" is ready";

    private static String port;
    private static ManagementServer admin;
    private static int trapNumber;

    private static File root;
    private static Process server;
    private static final Map<String, Process> nes = new HashMap<String, Process>();
    private static Policy policy;
    private static final List<String[]> edits = new ArrayList<String[]>();
    private static final List<String> services = new ArrayList<String>();
    /** The login context of the last login. */
    public static LoginContext lastLogin;

    private NmServer() {
    }

    /**
     * Changes the copy of a file of res/config the next start makes: the text "from" becomes "to";
     * with "from" null the file (a path below res/config) is written with the text "to".
     */
    public static void edit(String file, String from, String to) {
        edits.add(new String[] {file, from, to});
    }

    /**
     * Adds a service (its &lt;service&gt; element) to the NMServer profile of the next start.
     */
    public static void addService(String service) {
        services.add(service);
    }

    /**
     * @param nes "[TYPE@]ip" for an NE loaded as an NE of the type (AXXEDGE when none is given;
     *        the stand-in serves ../res/config/sim/&lt;ip&gt;.sim, an AXXEDGE 127.0.0.2.sim), "[TYPE@]ip user
     *        password" for one found by the server's discovery after a UMA login
     * @return the management server, for admin; every NE is loaded
     */
    public static ManagementServer start(String... nes) throws Exception {
        root = Files.createTempDirectory("nmserver").toFile();
        File config = new File(root, "res/config");
        for (String dir : new String[] {"config", "mibs", "report"}) {
            copy(new File("../res/" + dir).getCanonicalFile().toPath(), new File(root, "res/" + dir).toPath());
        }
        String trapPort = freePort(true);
        edit("services.xml", "<property name=\"SNMP.trapPort\" value=\"162\"/>",
            "<property name=\"SNMP.trapPort\" value=\"" + trapPort + "\"/>");
        for (String[] edit : edits) {
            Path file = new File(config, edit[0]).toPath();
            Files.createDirectories(file.getParent());
            String text = edit[1] == null ? "" : new String(Files.readAllBytes(file), "UTF-8");
            assertTrue(edit[1] + " not in " + edit[0], edit[1] == null || text.contains(edit[1]));
            Files.write(file, (edit[1] == null ? edit[2] : text.replace(edit[1], edit[2])).getBytes("UTF-8"));
        }
        edits.clear();
        for (String dir : new String[] {"bin", "home", "res/maps"}) {
            new File(root, dir).mkdirs();
        }
        Files.write(new File(config, "NMServer.netest.services.xml").toPath(), ("<applications><profile name=\"NMServer\">"
            + (nes.length == 0 ? "" : "<service name=\"NeLoaderProbe\" class=\"" + NeLoaderProbeService.class.getName()
            + "\" depends=\"Bootstrap, SnmpFactory\"><property name=\"nes\" value=\"" + String.join(",", nes) + "\"/></service>")
            + String.join("", services) + "</profile></applications>").getBytes("UTF-8"));
        services.clear();
        trapNumber = 100;

        Properties uma = new Properties();
        try (FileInputStream in = new FileInputStream(new File(config, "uma/uma.properties"))) {
            uma.load(in);
        }
        // this process is a UMA client of the NEs too (UmaClient reads the ports when first used)
        System.setProperty(UmaClient.UMA_PORT, uma.getProperty(UmaClient.UMA_PORT));
        System.setProperty(UmaClient.UMA_CONN_PORT, uma.getProperty(UmaClient.UMA_CONN_PORT));
        for (String ne : nes) {
            String[] spec = ne.split(" ");
            String ip = ip(ne);
            String type = spec[0].indexOf('@') > 0 ? spec[0].substring(0, spec[0].indexOf('@')) : "AXXEDGE";
            List<String> cmd = new ArrayList<String>();
            cmd.add(JAVA);
            if (spec.length == 3) {
                cmd.add("-Dne.uma.port=" + uma.getProperty(UmaClient.UMA_PORT));
                cmd.add("-Dne.uma.connection.port=" + uma.getProperty(UmaClient.UMA_CONN_PORT));
                cmd.add("-Dne.uma.user=" + spec[1]);
                cmd.add("-Dne.uma.password=" + spec[2]);
                cmd.add("-Dne.community=" + Long.toHexString(System.nanoTime()));
            }
            cmd.add("-cp");
            cmd.add(CP);
            cmd.add("no.dravivio.stubs.ne.StandInNE");
            cmd.add(type);
            cmd.add("../res/config/sim/" + (spec[0].indexOf('@') > 0 ? ip : "127.0.0.2") + ".sim");
            cmd.add(ip + ":161");
            cmd.add("127.0.0.1");
            cmd.add(trapPort);
            NmServer.nes.put(ip, new ProcessBuilder(cmd).directory(new File(root, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(root, "ne-" + ip + ".log")).start());
        }

        port = freePort(false);
        launch();
        connect(port);
        long end = System.currentTimeMillis() + 120000;
        for (String ne : nes) {
            String ip = ip(ne);
            while (!log().contains("NE " + ip + " loaded")) {
                assertTrue("NE " + ip + " not loaded, see " + root, System.currentTimeMillis() < end);
                Thread.sleep(250);
            }
            assertTrue("NE " + ip + " not loaded, see " + root,
                !admin.queryMBeans(new MOID(null, "eqroot", new RID(ip))).isEmpty());
        }
        return admin;
    }

    /**
     * Starts the server process (again after kill(), on the files of the last start) and waits
     * until it is ready.
     */
    public static void launch() throws Exception {
        File log = new File(root, "server.log");
        int from = log().length();
        server = new ProcessBuilder(JAVA, "-cp", CP, "-Duser.home=" + new File(root, "home"),
            "-Djava.rmi.server.hostname=127.0.0.1",
            "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
            "no.dravivio.common.as.ApplicationRunner", "NMServer", "-RMIRegistry.port", port)
            .directory(new File(root, "bin")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        long end = System.currentTimeMillis() + 120000;
        while (log().indexOf(READY, from) < 0) {
            assertTrue("server ended, see " + log, server.isAlive());
            assertTrue("server not ready, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    /**
     * Ends the server process; its files stay.
     */
    public static void kill() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * Ends the server and the NEs, and deletes the server's copy of res/ and its datastore/ (its logs stay).
     */
    public static void stop() throws InterruptedException, IOException {
        // the login made its user the subject of this process: the tests after this run without
        SubjectUtil.setGlobalSubject(null);
        if (policy != null) {
            Policy.setPolicy(policy);
        }
        kill();
        for (Process ne : nes.values()) {
            ne.destroy();
            ne.waitFor();
        }
        nes.clear();
        for (String dir : new String[] {"res", "datastore"}) {
            if (root != null && new File(root, dir).exists()) {
                try (Stream<Path> paths = Files.walk(new File(root, dir).toPath())) {
                    paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    private static String ip(String ne) {
        String first = ne.split(" ")[0];
        return first.substring(first.indexOf('@') + 1);
    }

    /**
     * Gives the stand-in NE of the address a command (a line of its standard input, e.g. "trap v2c
     * trapOID name.index=value"); it sends its traps to the server.
     */
    public static void ne(String ip, String command) throws IOException {
        OutputStream in = nes.get(ip).getOutputStream();
        in.write((command + "\n").getBytes("UTF-8"));
        in.flush();
    }

    /**
     * @return the RMI registry port of the server
     */
    public static String port() {
        return port;
    }

    /**
     * @return the user.home of the server
     */
    public static File home() {
        return new File(root, "home");
    }

    /**
     * @return what the server has logged so far
     */
    public static String log() throws IOException {
        File log = new File(root, "server.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /**
     * Starts the client services of this process and logs in as admin, as a client does, to the
     * server whose RMI registry is at the port of this machine (the started one, or one a test
     * started itself); stop() ends the login.
     *
     * @return the management server, for admin
     */
    public static ManagementServer connect(String port) throws Exception {
        NmServer.port = port;
        policy = Policy.getPolicy();
        ServiceStarter.create(null, "NMClient");
        admin = login("admin", "admin");
        return admin;
    }

    /**
     * Logs in to the server as a client does.
     *
     * @return the management server, for the user
     */
    public static ManagementServer login(final String user, final String password) throws Exception {
        return login("NMClient", user, password);
    }

    /**
     * Logs in to the server as the client of the JAAS entry (login.config) does.
     *
     * @return the management server, for the user
     */
    public static ManagementServer login(String entry, final String user, final String password) throws Exception {
        ServiceLocator sl = ServiceLocator.getInstance();
        sl.bind("ConnectorFactory", null);
        BaseService mgtService = new ServiceProxy("ClientMgtService", new Class[] {IClientMgtService.class}).getProxy();
        mgtService.startup();
        sl.bind("ClientMgtService", mgtService);
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (int i = 0; i < callbacks.length; i++) {
                    Callback cb = callbacks[i];
                    if (cb instanceof ObjectCallback) {
                        ((ObjectCallback) cb).setObject(new CallbackObjectImpl());
                    } else if (cb instanceof NameChoiceCallback) {
                        NameChoiceCallback n = (NameChoiceCallback) cb;
                        n.setName("server".equals(n.getPrompt()) ? "127.0.0.1:" + port : user);
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    }
                }
            }
        };
        (lastLogin = new LoginContext(entry, handler)).login();
        return (ManagementServer) service("ManagementServer");
    }

    /**
     * @return the service of the server, as the logged in client has it
     */
    public static Object service(String name) throws Exception {
        return ((ConnectorFactory) ServiceLocator.getInstance().lookup("ConnectorFactory", false)).lookup(name);
    }

    /**
     * @return a port of this machine free now, UDP or else TCP
     */
    public static String freePort(boolean udp) throws IOException {
        if (udp) {
            try (DatagramSocket s = new DatagramSocket(0)) {
                return String.valueOf(s.getLocalPort());
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    /**
     * @return a loopback address whose SNMP port 161 is free now, for a stand-in NE
     */
    public static String freeLoopbackAddress() throws IOException {
        for (int i = 100; i < 250; i++) {
            String ip = "127.0.0." + i;
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 161))) {
                return ip;
            } catch (IOException busy) {
                // taken, try the next one
            }
        }
        throw new IOException("no free loopback address for port 161");
    }

    /**
     * @return what the NE at the address holds at the numeric object id (SNMP v2c get), null when
     *         it has no such object
     */
    public static Variable neGet(String ip, String oid) throws IOException {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            CommunityTarget target = new CommunityTarget(new UdpAddress(ip + "/161"), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(3000);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(oid)));
            ResponseEvent r = snmp.send(pdu, target);
            assertTrue("no answer from the NE " + ip, r.getResponse() != null);
            Variable v = r.getResponse().get(0).getVariable();
            return v.isException() ? null : v;
        } finally {
            snmp.close();
        }
    }

    /**
     * Makes the stand-in NE at the address send an alarm trap of its MIB ("axxConnect", "oms846":
     * the prefix of its trap and variable names), with the variables the NE always sends.
     */
    public static void alarmTrap(String ip, String mib, int moClass, int slot, int port, String cbklm, int alarmId,
            int severity) throws IOException {
        String p = " " + mib + "TrapAlarm";
        ne(ip, "trap v1 " + mib + "Traps 6 1" + p + "TrapNumber.0=" + (trapNumber++) + p + "MoClass.0=" + moClass
            + p + "SlotNumber.0=" + slot + p + "PortNumber.0=" + port + p + "CBKLM.0(ba)=" + cbklm + p + "AlarmId.0="
            + alarmId + p + "Severity.0=" + severity + p + "Description.0=alarm");
    }

    /**
     * @return the active alarm of the NE (its root) whose source is the MBean; waits up to 20 s for it
     */
    public static AlarmNotification alarm(MOID ne, MOID source) throws Exception {
        FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager",
            new RID("DBResource")), admin);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            AxxIterator alarms = fm.getActiveAlarms(new NotExprFilter("NE='" + ne + "'"));
            while (alarms.hasNext()) {
                for (Object a : alarms.next_n(50)) {
                    if (source.equals(((AlarmNotification) a).getSource())) {
                        alarms.close();
                        return (AlarmNotification) a;
                    }
                }
            }
            alarms.close();
        }
        return null;
    }

    /**
     * @return the features of the MBean, once the feature is enabled or 20 s have passed
     */
    public static FeatureList features(MOID mo, String feature) throws Exception {
        FeatureList features = admin.getFeatures(mo, false);
        for (long end = System.currentTimeMillis() + 20000; !features.isEnabled(feature)
                && System.currentTimeMillis() < end; Thread.sleep(250)) {
            features = admin.getFeatures(mo, false);
        }
        return features;
    }

    /**
     * @return the children of the MBean of the class, as the tree asks for them
     */
    public static List<MOID> children(MOID parent, String cls) {
        MOIDList all = admin.queryMBeans(new QueryPath(new QueryPathElement[] {
            new QueryPathElement(null, null, null, parent, null), new AnyElement()}));
        List<MOID> result = new ArrayList<MOID>();
        for (Object m : all) {
            if (((MOID) m).getClassname().equals(cls)) {
                result.add((MOID) m);
            }
        }
        return result;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
