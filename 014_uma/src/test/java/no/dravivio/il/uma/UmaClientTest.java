package no.dravivio.il.uma;

import static no.dravivio.il.uma.UmaTestNE.ADMIN;
import static no.dravivio.il.uma.UmaTestNE.IP;
import static no.dravivio.il.uma.UmaTestNE.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;
import no.dravivio.stubs.ne.UmaResponder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of UMA against the stand-in NE: users, passwords and sessions.
 */
public class UmaClientTest {

    private static UmaResponder ne;

    @BeforeClass
    public static void startNE() throws Exception {
        ne = UmaTestNE.get();
    }

    @After
    public void endSessions() {
        ne.endSessions(ADMIN);
        ne.endSessions("operator1");
    }

    @Test
    public void usersAreListedAddedGivenNewPasswordsAndRemoved() throws Exception {
        UmaClient admin = UmaTestNE.session(ADMIN, PASSWORD);
        assertEquals(UmaClient.ADMINISTRATOR, admin.getUser(ADMIN).getCategory());

        admin.addUser("operator1", "first1", UmaClient.OPERATOR, false);
        UmaClient.User added = admin.getUser("operator1");
        assertEquals(UmaClient.OPERATOR, added.getCategory());
        assertFalse(added.getTrapsEnabled());

        admin.changePassword("operator1", "second2");
        UmaClient operator = UmaTestNE.session("operator1", "second2");
        operator.endSession();

        admin.removeUser("operator1");
        assertNull(admin.getUser("operator1"));
        assertEquals(1, admin.listUsers().size());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        UmaTestNE.get();
        try {
            UmaClient.createClient(IP, ADMIN, "wrong").startSession(true);
            fail("session started with a wrong password");
        } catch (UmaException e) {
            assertEquals(UmaException.UMA_ERROR_INVALID_PASSWORD, e.getErrorCode());
        }
    }

    @Test
    public void sessionIsStartedListedAndEnded() throws Exception {
        UmaClient admin = UmaTestNE.session(ADMIN, PASSWORD);
        String community = admin.getCurrentSession().getCommunity();
        assertEquals(6, community.length());

        UmaClient.Session listed = admin.getSession(ADMIN, IP, community);
        assertNotNull(listed);
        assertTrue(listed.getTimer() > 0);
        assertTrue(ne.isSessionCommunity(community));

        admin.endSession();
        assertFalse(ne.isSessionCommunity(community));

        // started again after the end: a new session on the NE
        admin.startSession(true);
        assertTrue(ne.isSessionCommunity(admin.getCurrentSession().getCommunity()));
    }

    @Test
    public void restartedSessionGivesItsNewCommunityToTheSnmpAdapter() throws Exception {
        final List<String> communities = new ArrayList<String>();
        final SnmpAdapter adapter = (SnmpAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {SnmpAdapter.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("setCommunity")) {
                        communities.add((String) args[0]);
                    }
                    return null;
                }
            });
        final RID rid = new RID(IP);
        ServiceLocator locator = ServiceLocator.getInstance();
        BaseService previous = locator.lookup("MBeanContainer", false);
        final SnmpResource[] resource = new SnmpResource[1];
        locator.bind("MBeanContainer", (BaseService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MBeanContainer.class, BaseService.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("isReady")) {
                        return Boolean.TRUE;
                    }
                    return m.getName().equals("getMResource") && rid.equals(args[0]) ? resource[0] : null;
                }
            }));
        try {
            resource[0] = new SnmpResource(rid, new SnmpProperties(IP, "public")) {
                public SnmpAdapter getAdapter() {
                    return adapter;
                }
            };
            UmaClient admin = UmaTestNE.session(ADMIN, PASSWORD);
            admin.setRID(rid);
            String first = admin.getCurrentSession().getCommunity();

            ne.endSessions(ADMIN); // the NE ends the session (as after a timeout)
            admin.run(); // heartbeat: the NE no longer knows the session
            assertFalse(admin.isConnected());
            admin.run(); // heartbeat: the session is restarted

            String second = admin.getCurrentSession().getCommunity();
            assertNotEquals(first, second);
            assertTrue(ne.isSessionCommunity(second));
            assertEquals(second, communities.get(communities.size() - 1));
            assertTrue(admin.isConnected());
        } finally {
            locator.bind("MBeanContainer", previous);
        }
    }
}
