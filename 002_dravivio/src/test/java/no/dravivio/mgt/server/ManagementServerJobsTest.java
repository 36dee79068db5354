package no.dravivio.mgt.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.security.AccessControlException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.Password;
import no.dravivio.mgt.server.rmi.RemoteSessionFactory;
import no.dravivio.test.mgt.StandInNeCraftTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the management server, run against the NMServer profile of res/config started in a
 * process of its own (NmServer); this test logs in as a client does (JAAS entry NMClient,
 * RMILoginModule) and works through its session.
 */
public class ManagementServerJobsTest {
    private static final RID DB = new RID("DBResource");
    private static final String USER = "no.dravivio.coreim.usermgt.User";
    private static final String DOMAIN = "no.dravivio.coreim.domain.Domain";
    private static final MOID POLLED = new MOID(USER, "polled", DB);

    private static ManagementServer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        // the server runs in bin/ of the server's folder
        NmServer.addService("<service name=\"PollProbe\" class=\"" + PollProbeService.class.getName()
                + "\" depends=\"AttributePollService\"><property name=\"moid\" value=\"" + POLLED + "\"/>"
                + "<property name=\"attribute\" value=\"Name\"/><property name=\"file\" value=\"../poll.txt\"/></service>");
        admin = NmServer.start();
        MOID guest = admin.create(new MOID(USER, "guest", DB), null, null);
        admin.setAttribute(guest, new Attribute("Role", "Guest"));
        admin.setAttribute(guest, new Attribute("Password", "guest"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    @Test
    public void registryAnswersAndLoginChecksPassword() throws Exception {
        assertNotNull(LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(NmServer.port())).lookup("SessionFactory"));
        assertNotNull(NmServer.login("guest", "guest"));
        try {
            NmServer.login("admin", "wrong");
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

    /** Only the subject authenticate handed out opens a session, not one of the same user's principals. */
    @Test
    public void sessionOnlyForTheSubjectTheLogOnHandedOut() throws Exception {
        RemoteSessionFactory factory = (RemoteSessionFactory) LocateRegistry.getRegistry("127.0.0.1",
            Integer.parseInt(NmServer.port())).lookup("SessionFactory");
        Subject handedOut = factory.authenticate(new Subject(false, Collections.singleton(new UserPrincipal("guest")),
            new HashSet(), new HashSet()), new Password("guest"));
        Set<Principal> principals = new HashSet<Principal>(handedOut.getPrincipals(UserPrincipal.class));
        principals.addAll(handedOut.getPrincipals(RolePrincipal.class));
        try {
            factory.createSession(new Subject(false, principals, new HashSet(), new HashSet()));
            fail("session for a subject not handed out");
        } catch (RemoteException expected) {
            // refused
        }
        factory.createSession(handedOut).endSession();
    }

    /** A client that found no licence logs out; its next attempt (OK again) logs in anew. */
    @Test
    public void loginAfterALogoutOpensANewSession() throws Exception {
        NmServer.login("guest", "guest");
        NmServer.lastLogin.logout();
        NmServer.lastLogin.login();
        assertNotNull(((ManagementServer) NmServer.service("ManagementServer")).queryMBeans(new MOID(USER, null, DB)));
    }

    @Test
    public void callWithoutPermissionIsRefused() throws Exception {
        ManagementServer guest = NmServer.login("guest", "guest");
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
            File poll = new File(NmServer.home().getParentFile(), "poll.txt");
            List<String> lines = poll.exists() ? Files.readAllLines(poll.toPath()) : new ArrayList<String>();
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
        admin.setAttribute(domain, new Attribute("Description", "west coast"));
        MOID builtIn = admin.create(new MOID(USER, "builtin", DB), new Object[] {"Built in", "Operator", Boolean.TRUE},
            new String[] {String.class.getName(), String.class.getName(), Boolean.class.getName()});

        NmServer.kill();
        List<String> audit = new ArrayList<String>();
        String db = "jdbc:derby:" + new File(NmServer.home().getParentFile(), "datastore/Derby/auditlog");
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

        NmServer.launch();
        admin = NmServer.login("admin", "admin");
        assertEquals("Kept", admin.getAttribute(kept, "Name"));
        assertTrue(admin.queryMBeans(new MOID(DOMAIN, null, DB)).contains(domain));
        // made again from what was kept, they are no new MBeans
        assertEquals("west coast", admin.getAttribute(domain, "Description"));
        assertEquals(Boolean.TRUE, admin.getAttribute(builtIn, "BuiltIn"));
    }

    @Test
    public void neAddedBeforeARestartIsAddedAgainAfterIt() throws Exception {
        String ip = NmServer.freeLoopbackAddress();
        Process ne = StandInNeCraftTest.standInNe(ip);
        try {
            MOID root = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", new RID(ip));
            MOID ems = admin.queryMBeans(new MOID(null, "ems", DB)).getMOID(0);
            String[] sig = {String.class.getName()};
            assertEquals(root, admin.invoke(ems, "addEquipment", new Object[] {ip}, sig));

            NmServer.kill();
            NmServer.launch();
            admin = NmServer.login("admin", "admin");
            // without the licence the server starts no NE: it is added as before the restart
            assertEquals(root, admin.invoke(ems, "addEquipment", new Object[] {ip}, sig));
            assertEquals(null, admin.invoke(ems, "addEquipment", new Object[] {ip}, sig));
        } finally {
            ne.destroy();
            ne.waitFor();
        }
    }
}
