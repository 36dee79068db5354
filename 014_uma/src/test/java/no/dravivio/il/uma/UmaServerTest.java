package no.dravivio.il.uma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UMA from the server's start: the server's discovery logs in to a stand-in NE over UMA and reads
 * it over SNMP with the community of the UMA session (the stand-in NE accepts no other); the NE's
 * users are then listed, added, given a new password and removed, and its sessions listed and
 * ended, through the UMA MBeans.
 */
public class UmaServerTest {

    private static final String NE = "127.0.0.16";
    private static final RID RID_NE = new RID(NE);

    private static ManagementServer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        admin = NmServer.start(NE + " admin secret1");
        if (AxxThreadPoolFactory.get("GlobalThreadPool") == null) {
            AxxThreadPoolFactory.create("GlobalThreadPool", 2); // the heartbeats of this process's UMA sessions
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    private static List<MOID> rows(MOID table) throws Exception {
        return Arrays.asList((MOID[]) admin.invoke(table, "getRows", null, null));
    }

    @Test
    public void discoveryLogsInOverUmaAndFindsTheNe() throws Exception {
        MOIDList roots = admin.queryMBeans(new MOID(null, "eqroot", RID_NE));
        assertEquals("no.dravivio.im.AXXEDGE.AXXEDGE648", roots.getMOID(0).getClassname());
        assertTrue(NmServer.log().contains("NE " + NE + " loaded: MOID"));
    }

    @Test
    public void usersAreListedAddedGivenANewPasswordAndRemoved() throws Exception {
        MOID uma = admin.queryMBeans(new MOID(Uma.class.getName(), null, RID_NE)).getMOID(0);
        MOID users = ((TableRef) admin.getAttribute(uma, "UmaUsers")).getMoid();
        MOID adminUser = new MOID(UmaUser.class.getName(), "admin", RID_NE);
        assertTrue(rows(users).contains(adminUser));

        AttributeList user = new AttributeList();
        user.add("Username", "operator2");
        user.add("Password", "first1");
        user.add("Category", new AxxEnum(UmaClient.OPERATOR, "UmaCategory"));
        user.add("TrapsEnabled", Boolean.TRUE);
        MOID added = (MOID) admin.invoke(users, "addRow", new Object[] {user}, new String[] {AttributeList.class.getName()});
        assertTrue(rows(users).contains(added));
        assertEquals(UmaClient.OPERATOR, ((AxxEnum) admin.getAttribute(added, "Category")).value());

        admin.setAttribute(added, new Attribute("Password", "second2"));
        try {
            UmaClient.createClient(NE, "operator2", "first1").startSession(false);
            fail("session started with the old password");
        } catch (UmaException e) {
            assertEquals(UmaException.UMA_ERROR_INVALID_PASSWORD, e.getErrorCode());
        }
        UmaClient.createClient(NE, "operator2", "second2").startSession(false).getUmaClient().endSession();

        admin.invoke(users, "deleteRow", new Object[] {added}, new String[] {MOID.class.getName()});
        assertFalse(rows(users).contains(added));
    }

    @Test
    public void sessionsAreListedAndAnotherIsEnded() throws Exception {
        MOID uma = admin.queryMBeans(new MOID(Uma.class.getName(), null, RID_NE)).getMOID(0);
        MOID users = ((TableRef) admin.getAttribute(uma, "UmaUsers")).getMoid();
        AttributeList user = new AttributeList();
        user.add("Username", "operator3");
        user.add("Password", "third3");
        user.add("Category", new AxxEnum(UmaClient.OPERATOR, "UmaCategory"));
        user.add("TrapsEnabled", Boolean.FALSE);
        MOID added = (MOID) admin.invoke(users, "addRow", new Object[] {user}, new String[] {AttributeList.class.getName()});
        // a session of that user from this process, besides the server's own
        String community = UmaClient.createClient(NE, "operator3", "third3").startSession(false).getCommunity();

        MOID sessions = ((TableRef) admin.getAttribute(uma, "UmaSessions")).getMoid();
        MOID other = null;
        long end = System.currentTimeMillis() + 10000;
        while (other == null) {
            // the client keeps a session list it read for 5 s
            for (MOID row : rows(sessions)) {
                other = row.getObjectId().getId().endsWith("-" + community) ? row : other;
            }
            assertTrue("session not listed", other != null || System.currentTimeMillis() < end);
            Thread.sleep(other == null ? 500 : 0);
        }
        assertEquals("operator3", admin.getAttribute(other, "Username"));

        admin.invoke(sessions, "deleteRow", new Object[] {other}, new String[] {MOID.class.getName()});
        List<MOID> left = rows(sessions);
        assertEquals(1, left.size());
        assertEquals("admin", admin.getAttribute(left.get(0), "Username"));
        try {
            admin.invoke(sessions, "deleteRow", new Object[] {left.get(0)}, new String[] {MOID.class.getName()});
            fail("the server's own session ended");
        } catch (OperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("You can not delete your own session!"));
        }
        admin.invoke(users, "deleteRow", new Object[] {added}, new String[] {MOID.class.getName()});
    }
}
