package no.dravivio.mgt.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.security.AccessControlException;
import java.security.Policy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProxy;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.CallbackObjectImpl;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the management server, run against the NMServer profile of res/config started in a
 * process of its own (from a copy of res/config in a temporary folder); this test logs in as a
 * client does (JAAS entry NMClient, RMILoginModule) and works through its session.
 */
public class ManagementServerJobsTest {
    private static final String PORT = "13191";
    private static final RID DB = new RID("DBResource");
    private static final String USER = "no.dravivio.coreim.usermgt.User";
    private static final String DOMAIN = "no.dravivio.coreim.domain.Domain";
    private static final MOID POLLED = new MOID(USER, "polled", DB);

    private static File root;
    private static Process server;
    private static ManagementServer admin;
    private static Policy policy;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("nmserver").toFile();
        copy(new File("../res/config").getCanonicalFile().toPath(), new File(root, "res/config").toPath());
        new File(root, "bin").mkdirs();
        new File(root, "home").mkdirs();
        new File(root, "datastore").mkdirs();
        FileWriter plugin = new FileWriter(new File(root, "res/config/NMServer.pollprobe.services.xml"));
        plugin.write("<applications><profile name=\"NMServer\">"
                + "<service name=\"PollProbe\" class=\"" + PollProbeService.class.getName() + "\" depends=\"AttributePollService\">"
                + "<property name=\"moid\" value=\"" + POLLED + "\"/><property name=\"attribute\" value=\"Name\"/>"
                + "<property name=\"file\" value=\"" + pollFile() + "\"/></service></profile></applications>");
        plugin.close();
        startProcess();
        policy = Policy.getPolicy();
        ServiceStarter.create(null, "NMClient");
        admin = login("admin", "admin");
        MOID guest = admin.create(new MOID(USER, "guest", DB), null, null);
        admin.setAttribute(guest, new Attribute("Role", "Guest"));
        admin.setAttribute(guest, new Attribute("Password", "guest"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // the logins made their user the subject of this process: later tests run without it
        SubjectUtil.setGlobalSubject(null);
        Policy.setPolicy(policy);
        stopProcess();
    }

    @Test
    public void registryAnswersAndLoginChecksPassword() throws Exception {
        assertNotNull(LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(PORT)).lookup("SessionFactory"));
        assertNotNull(login("guest", "guest"));
        try {
            login("admin", "wrong");
            fail("wrong password accepted");
        } catch (LoginException expected) {
            // refused
        }
    }

    @Test
    public void sessionCreatesGetsSetsQueriesInvokesBatchesAndDeletes() throws Exception {
        MOID user = admin.create(new MOID(USER, "crud", DB), null, null);
        admin.setAttribute(user, new Attribute("Name", "Crud"));
        assertEquals("Crud", admin.getAttribute(user, "Name"));
        assertTrue(admin.queryMBeans(new MOID(USER, null, DB)).contains(user));

        Batch batch = new Batch(Batch.OPMODE_FAIL_FAST);
        batch.setAttribute(user, new Attribute("Name", "Batched"));
        admin.executeBatch(batch);
        assertEquals("Batched", admin.getAttribute(user, "Name"));

        MOID domain = admin.create(new MOID(DOMAIN, "D1", DB), null, null);
        admin.invoke(domain, "addNE", new Object[] {user}, new String[] {MOID.class.getName()});
        assertTrue(((MOIDList) admin.invoke(domain, "listNEs", null, null)).contains(user));

        admin.delete(user);
        assertFalse(admin.queryMBeans(new MOID(USER, null, DB)).contains(user));
    }

    @Test
    public void callWithoutPermissionIsRefused() throws Exception {
        ManagementServer guest = login("guest", "guest");
        MOID adminUser = new MOID("no.dravivio.coreim.usermgt.Administrator", "admin", DB);
        assertEquals(adminUser, guest.getAttribute(adminUser, "Id"));
        try {
            guest.setAttribute(adminUser, new Attribute("Role", "Guest"));
            fail("guest may set");
        } catch (AccessControlException expected) {
            // refused
        }
    }

    @Test
    public void polledAttributeChangeIsReportedWithOldAndNewValue() throws Exception {
        admin.create(POLLED, null, null);
        admin.setAttribute(POLLED, new Attribute("Name", "first"));
        awaitPollReport("|first");
        admin.setAttribute(POLLED, new Attribute("Name", "second"));
        awaitPollReport("Name|first|second");
    }

    private static void awaitPollReport(String end) throws Exception {
        long timeout = System.currentTimeMillis() + 60000;
        while (true) {
            List<String> lines = readLines(pollFile());
            if (!lines.isEmpty() && lines.get(lines.size() - 1).endsWith(end)) {
                return;
            }
            assertTrue("no poll report ending " + end + " in " + lines, System.currentTimeMillis() < timeout);
            Thread.sleep(200);
        }
    }

    @Test
    public void setAndInvokeAreAuditedAndMBeansSurviveRestart() throws Exception {
        MOID kept = admin.create(new MOID(USER, "kept", DB), null, null);
        admin.setAttribute(kept, new Attribute("Name", "Kept"));
        MOID domain = admin.create(new MOID(DOMAIN, "Audited", DB), null, null);
        admin.invoke(domain, "listNEs", null, null);

        stopProcess();
        List<String> audit = new ArrayList<String>();
        String db = "jdbc:derby:" + new File(root, "res/datastore/Derby/auditlog");
        Connection con = DriverManager.getConnection(db);
        ResultSet rs = con.createStatement().executeQuery("SELECT \"FUNCTION\", USERID, MESSAGE FROM auditlog");
        while (rs.next()) {
            audit.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        con.close();
        try {
            DriverManager.getConnection(db + ";shutdown=true");
        } catch (SQLException shutDown) {
            // Derby reports its shutdown so; the server may boot the database again
        }
        assertTrue(audit.toString(), audit.contains("Configuration|admin|write Name"));
        assertTrue(audit.toString(), audit.contains("Operation|admin|invoke listNEs"));

        startProcess();
        admin = login("admin", "admin");
        assertEquals("Kept", admin.getAttribute(kept, "Name"));
        assertTrue(admin.queryMBeans(new MOID(DOMAIN, null, DB)).contains(domain));
    }

    /**
     * Logs in as a client does; the connector of the login gives the server's ManagementServer.
     */
    private static ManagementServer login(final String user, final String password) throws Exception {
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
                        n.setName("server".equals(n.getPrompt()) ? "127.0.0.1:" + PORT : user);
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    }
                }
            }
        };
        new LoginContext("NMClient", handler).login();
        ConnectorFactory connector = (ConnectorFactory) sl.lookup("ConnectorFactory", false);
        return (ManagementServer) connector.lookup("ManagementServer");
    }

    private static void startProcess() throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File log = new File(root, "server.log");
        String ready = "Application \"NMServer\" is ready";
        int started = Collections.frequency(readLines(log.getPath()), ready);
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp, "-Duser.home=" + new File(root, "home"), "-Djava.rmi.server.hostname=127.0.0.1",
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "no.dravivio.common.as.ApplicationRunner", "NMServer", "-RMIRegistry.port", PORT);
        pb.directory(new File(root, "bin")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        server = pb.start();
        long end = System.currentTimeMillis() + 120000;
        while (Collections.frequency(readLines(log.getPath()), ready) == started) {
            assertTrue("server ended, see " + log, server.isAlive());
            assertTrue("server not ready, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    private static void stopProcess() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    private static String pollFile() {
        return new File(root, "poll.txt").getPath();
    }

    private static List<String> readLines(String file) throws IOException {
        File f = new File(file);
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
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
