package no.dravivio.il.uma;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Policy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProxy;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.CallbackObjectImpl;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;
import no.dravivio.mgt.server.IClientMgtService;

/**
 * The NMServer profile of res/config started in a process of its own, from a copy of res/config
 * and res/mibs in a temporary folder, with AXXEDGE network elements: stand-in NEs (processes of
 * their own) serving the values of res/config/sim/127.0.0.2.sim on SNMP port 161 of their
 * loopback addresses, loaded by the server (NeLoaderProbeService). A stand-in NE given with a UMA
 * user answers UMA at the ports of the server's settings (uma/uma.properties) and accepts no SNMP
 * community but those of its UMA sessions. The tests log in as admin as a client
 * does.
 */
public final class NmServer {

    private static String port;

    private static File root;
    private static Process server;
    private static final Map<String, Process> nes = new HashMap<String, Process>();
    private static Policy policy;
    private static final List<String[]> edits = new ArrayList<String[]>();

    private NmServer() {
    }

    /**
     * Changes the copy of a file of res/config the next start makes: the text "from" becomes "to".
     */
    public static void edit(String file, String from, String to) {
        edits.add(new String[] {file, from, to});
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
        copy(new File("../res/config").getCanonicalFile().toPath(), config.toPath());
        copy(new File("../res/mibs").getCanonicalFile().toPath(), new File(root, "res/mibs").toPath());
        String trapPort;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            trapPort = String.valueOf(probe.getLocalPort());
        }
        edit("services.xml", "<property name=\"SNMP.trapPort\" value=\"162\"/>",
            "<property name=\"SNMP.trapPort\" value=\"" + trapPort + "\"/>");
        for (String[] edit : edits) {
            Path file = new File(config, edit[0]).toPath();
            String text = new String(Files.readAllBytes(file), "UTF-8");
            assertTrue(edit[1] + " not in " + edit[0], text.contains(edit[1]));
            Files.write(file, text.replace(edit[1], edit[2]).getBytes("UTF-8"));
        }
        edits.clear();
        new File(root, "bin").mkdirs();
        new File(root, "home").mkdirs();
        StringBuilder list = new StringBuilder();
        for (String ne : nes) {
            list.append(list.length() > 0 ? "," : "").append(ne);
        }
        Files.write(new File(config, "NMServer.netest.services.xml").toPath(), ("<applications><profile name=\"NMServer\">"
            + "<service name=\"NeLoaderProbe\" class=\"" + NeLoaderProbeService.class.getName() + "\" depends=\"Bootstrap, SnmpFactory\">"
            + "<property name=\"nes\" value=\"" + list + "\"/></service></profile></applications>").getBytes("UTF-8"));

        Properties uma = new Properties();
        try (FileInputStream in = new FileInputStream(new File(config, "uma/uma.properties"))) {
            uma.load(in);
        }
        // this process is a UMA client of the NEs too (UmaClient reads the ports when first used)
        System.setProperty(UmaClient.UMA_PORT, uma.getProperty(UmaClient.UMA_PORT));
        System.setProperty(UmaClient.UMA_CONN_PORT, uma.getProperty(UmaClient.UMA_CONN_PORT));
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        for (String ne : nes) {
            String[] spec = ne.split(" ");
            String ip = ip(ne);
            String type = spec[0].indexOf('@') > 0 ? spec[0].substring(0, spec[0].indexOf('@')) : "AXXEDGE";
            List<String> cmd = new ArrayList<String>();
            cmd.add(java);
            if (spec.length == 3) {
                cmd.add("-Dne.uma.port=" + uma.getProperty(UmaClient.UMA_PORT));
                cmd.add("-Dne.uma.connection.port=" + uma.getProperty(UmaClient.UMA_CONN_PORT));
                cmd.add("-Dne.uma.user=" + spec[1]);
                cmd.add("-Dne.uma.password=" + spec[2]);
                cmd.add("-Dne.community=" + Long.toHexString(System.nanoTime()));
            }
            cmd.add("-cp");
            cmd.add(cp);
            cmd.add("no.dravivio.stubs.ne.StandInNE");
            cmd.add(type);
            cmd.add("../res/config/sim/" + (spec[0].indexOf('@') > 0 ? ip : "127.0.0.2") + ".sim");
            cmd.add(ip + ":161");
            cmd.add("127.0.0.1");
            cmd.add(trapPort);
            NmServer.nes.put(ip, new ProcessBuilder(cmd).directory(new File(root, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(root, "ne-" + ip + ".log")).start());
        }

        File log = new File(root, "server.log");
        try (ServerSocket probe = new ServerSocket(0)) {
            port = String.valueOf(probe.getLocalPort());
        }
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp, "-Duser.home=" + new File(root, "home"),
            "-Djava.rmi.server.hostname=127.0.0.1",
            "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
            "no.dravivio.common.as.ApplicationRunner", "NMServer", "-RMIRegistry.port", port);
        pb.directory(new File(root, "bin")).redirectErrorStream(true).redirectOutput(log);
        server = pb.start();
        long end = System.currentTimeMillis() + 120000;
        while (!log().contains("Application \"NMServer\" is ready")) {
            assertTrue("server ended, see " + log, server.isAlive());
            assertTrue("server not ready, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
        policy = Policy.getPolicy();
        ServiceStarter.create(null, "NMClient");
        ManagementServer admin = login("admin", "admin");
        for (String ne : nes) {
            String ip = ip(ne);
            while (!log().contains("NE " + ip + " loaded")) {
                assertTrue("NE " + ip + " not loaded, see " + log, System.currentTimeMillis() < end);
                Thread.sleep(250);
            }
            assertTrue("NE " + ip + " not loaded, see " + log,
                !admin.queryMBeans(new MOID(null, "eqroot", new RID(ip))).isEmpty());
        }
        return admin;
    }

    public static void stop() throws InterruptedException {
        // the login made its user the subject of this process: the tests after this run without
        SubjectUtil.setGlobalSubject(null);
        if (policy != null) {
            Policy.setPolicy(policy);
        }
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
        for (Process ne : nes.values()) {
            ne.destroy();
            ne.waitFor();
        }
        nes.clear();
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
     * Logs in to the started server as a client does.
     *
     * @return the management server, for the user
     */
    public static ManagementServer login(final String user, final String password) throws Exception {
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
        new LoginContext("NMClient", handler).login();
        return (ManagementServer) service("ManagementServer");
    }

    /**
     * @return the service of the server, as the logged in client has it
     */
    public static Object service(String name) throws Exception {
        return ((ConnectorFactory) ServiceLocator.getInstance().lookup("ConnectorFactory", false)).lookup(name);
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
