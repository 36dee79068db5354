package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.il.snmp.CachedSNMPAdapter;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SNMP jobs of the server's SnmpFactory service (started in this process as the NMServer
 * profile declares it) against stand-in AXXEDGEs serving res/config/sim/127.0.0.2.sim: reads,
 * walks and sets through the adapters it hands out (community based, as CybAdapter sends them:
 * SNMPv1, or SNMPv3 users), the traps of its TrapReceiver, the NE pinger and the hold-off.
 */
public class CybAdapterJobsTest {

    private static final String[] SLOT_COLUMNS = {"axxEdgeSlotDescription", "axxEdgeSlotInstalledModule"};

    private static SnmpAdapterFactory factory;
    private static int trapPort;
    private static StandInNe ne;

    @BeforeClass
    public static void start() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            trapPort = probe.getLocalPort();
        }
        factory = SnmpServices.start("SNMP.trapPort", String.valueOf(trapPort));
        ne = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ne != null) {
            ne.stop();
        }
    }

    private static SnmpAdapter adapter(String ip, String community) {
        return SnmpServices.adapter(factory, ip, community);
    }

    @Test
    public void readsScalarsAndTablesAndSetsValues() throws Exception {
        SnmpAdapter adapter = adapter(ne.ip, "public");
        assertEquals("edge-1", adapter.getAttribute("sysName.0", null));
        assertEquals("BFD 648 01/1", adapter.getAttributes(Arrays.asList("axxEdgeDeviceProductNumber.0"), null)
            .get("axxEdgeDeviceProductNumber"));

        SnmpTable slots = adapter.getTable("axxEdgeSlotTable", SLOT_COLUMNS, -1, null);
        assertEquals(4, slots.getRowCount());
        assertEquals("Slot 3", slots.getValueAt(2, "axxEdgeSlotDescription"));
        assertEquals(Integer.valueOf(0), slots.getValueAt(3, "axxEdgeSlotInstalledModule"));
        assertWalk(adapter);

        adapter.setAttributes(Collections.singletonMap("axxEdgeSlotDescription.4", "spare"), null);
        assertEquals("spare", adapter.getAttribute("axxEdgeSlotDescription.4", null));
    }

    @Test
    public void aWalkPastItsLastRowGivesNoRows() throws Exception {
        SnmpTableIterator walk = adapter(ne.ip, "public").getSnmpTableIterator("axxEdgeSlotTable", SLOT_COLUMNS, null);
        assertEquals(4, walk.next_n(10).length);
        assertEquals(0, walk.next_n(10).length);
    }

    /** A walk of the slot table gives its four rows. */
    private static void assertWalk(SnmpAdapter adapter) {
        SnmpTable walk = adapter.getSnmpTableIterator("axxEdgeSlotTable", SLOT_COLUMNS, null).next_n_table(10);
        assertEquals(4, walk.getRowCount());
        assertEquals("4", walk.getIndexTable().getValueAt(3, 0));
        assertEquals("Slot 4", walk.getValueAt(3, "axxEdgeSlotDescription"));
    }

    @Test
    public void snmpV3UsersWithMd5OrShaReadAndSet() throws Exception {
        for (String auth : new String[] {"MD5", "SHA"}) {
            StandInNe v3 = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort, "-Dne.user=op" + auth,
                "-Dne.auth=" + auth, "-Dne.password=secret" + auth, "-Dne.community=" + System.nanoTime()).start();
            try {
                // the user of the type's SNMP settings: authentication protocol (snmpsig "snmpauth"),
                // name and password (no element of snmpsig gives these two)
                SnmpServices.axxedge.add("AUTH", auth.toLowerCase());
                SnmpServices.axxedge.add("Username", "op" + auth);
                SnmpServices.axxedge.add("Password", "secret" + auth);
                SnmpAdapter adapter;
                try {
                    adapter = adapter(v3.ip, "public");
                } finally {
                    SnmpServices.axxedge.remove("AUTH");
                    SnmpServices.axxedge.remove("Username");
                    SnmpServices.axxedge.remove("Password");
                }
                assertEquals(auth, "AXXEDGE 648", adapter.getAttribute("sysDescr.0", null));
                assertWalk(adapter);
                adapter.setAttributes(Collections.singletonMap("sysLocation.0", "room " + auth), null);
                assertEquals("room " + auth, adapter.getAttribute("sysLocation.0", null));

                // a bulk read that gets no answer is a timeout
                v3.stop();
                CybAdapter cyb = (CybAdapter) ((CachedSNMPAdapter) adapter).getAdapter();
                try {
                    cyb.getTable("axxEdgeSlotTable", SLOT_COLUMNS, -1, null);
                    fail("table read without contact");
                } catch (EquipmentCommunicationException expected) {
                    cyb.resetUnsuccessfulOperationTimer();
                }
                try {
                    cyb.getIndexTable("axxEdgeSlotEntry", null);
                    fail("index read without contact");
                } catch (EquipmentCommunicationException expected) {
                }
            } finally {
                v3.stop();
            }
        }
    }

    @Test
    public void snmpV3WithoutAuthReadsAndSetsByCommunity() throws Exception {
        StandInNe v3 = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort).start();
        try {
            // snmpsig "snmp version='3'" without "snmpauth": no SNMPv3 user
            SnmpServices.axxedge.add("SNMPV3", "SNMPV3");
            SnmpAdapter adapter;
            try {
                adapter = adapter(v3.ip, "public");
            } finally {
                SnmpServices.axxedge.remove("SNMPV3");
            }
            adapter.addTrapListener(SnmpServices.listener(new LinkedBlockingQueue<Object>()));
            assertEquals("edge-1", adapter.getAttribute("sysName.0", null));
            assertEquals(4, adapter.getTable("axxEdgeSlotTable", SLOT_COLUMNS, -1, null).getRowCount());
            assertWalk(adapter);
            adapter.setAttributes(Collections.singletonMap("sysLocation.0", "room v3"), null);
            assertEquals("room v3", adapter.getAttribute("sysLocation.0", null));
        } finally {
            v3.stop();
        }
    }

    @Test
    public void trapIsMappedForTheNeTypeAndAWrongCommunityDropsIt() throws Exception {
        BlockingQueue<Object> wrong = new LinkedBlockingQueue<Object>();
        BlockingQueue<Object> right = new LinkedBlockingQueue<Object>();
        // the listener of the adapter with the wrong community is called first
        adapter(ne.ip, "private").addTrapListener(SnmpServices.listener(wrong));
        adapter(ne.ip, "public").addTrapListener(SnmpServices.listener(right));

        ne.command("trap v2c axxEdgeTraps.0.1 axxEdgeTrapAlarmSeverity.0=3 axxEdgeTrapAlarmDescription.0=LOS");
        TrapEvent e = (TrapEvent) right.poll(10, TimeUnit.SECONDS);
        assertNotNull("no trap", e);
        assertEquals("AXXEDGE", e.getEqId());
        Trap trap = e.getTrap();
        assertEquals("axxEdgeTraps", trap.getEnterprise());
        assertEquals(6, trap.getGenericTrapType());
        assertEquals(1, trap.getSpecificTrapType());
        assertEquals(ne.ip, trap.getAgentIPAddress());
        assertEquals(Integer.valueOf(3), trap.getVariableValue("axxEdgeTrapAlarmSeverity"));
        assertEquals("LOS", trap.getVariableValue("axxEdgeTrapAlarmDescription"));
        assertNull(wrong.poll());
    }

    @Test
    public void pingerMarksTheNeLostWhenItStopsAndBackWhenItStarts() throws Exception {
        StandInNe pinged = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort).start();
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        SnmpProperties props = new SnmpProperties(pinged.ip, "public");
        props.setSnmpConfigEntry(SnmpServices.axxedge);
        props.put("PingInterval", "300");
        props.setPingTimeout(500);
        props.setPingRetries(0);
        props.setTimeout(2000);
        props.setRetries(0);
        CybAdapter adapter = (CybAdapter) ((CachedSNMPAdapter) factory.getAdapter(props)).getAdapter();
        adapter.addTrapListener(SnmpServices.listener(events));
        try {
            pinged.stop();
            assertEquals(ConnectionMgtEvent.CONNECTION_LOST, nextConnectionEvent(events));
            // while the pinger holds it lost, a request is skipped: no timeout is waited for
            assertFalse(adapter.isConnected());
            long start = System.currentTimeMillis();
            assertNoContact(adapter);
            assertTrue("a request was sent", System.currentTimeMillis() - start < 1000);
            pinged.start();
            assertEquals(ConnectionMgtEvent.CONNECTION_OK, nextConnectionEvent(events));
            assertEquals("edge-1", adapter.getAttribute("sysName.0", null));
        } finally {
            pinged.stop();
        }
    }

    private static int nextConnectionEvent(BlockingQueue<Object> events) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object e = events.poll(500, TimeUnit.MILLISECONDS);
            if (e instanceof ConnectionMgtEvent && ((ConnectionMgtEvent) e).getType() != ConnectionMgtEvent.DEVICE_REBOOTED) {
                return ((ConnectionMgtEvent) e).getType();
            }
        }
        throw new AssertionError("no connection event");
    }

    @Test
    public void afterATimeoutRequestsAreHeldOffUntilTheTimerIsReset() throws Exception {
        StandInNe held = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort).start();
        try {
            CybAdapter adapter = (CybAdapter) ((CachedSNMPAdapter) adapter(held.ip, "public")).getAdapter();
            assertEquals("edge-1", adapter.getAttribute("sysName.0", null));
            held.stop();
            assertNoContact(adapter);
            held.start();
            // the NE answers again, but within the hold-off time no request is sent
            assertNoContact(adapter);
            adapter.resetUnsuccessfulOperationTimer();
            assertEquals("edge-1", adapter.getAttribute("sysName.0", null));
        } finally {
            held.stop();
        }
    }

    @Test
    public void aReadThatTimesOutIsRetriedOnAConnectedAddress() throws Exception {
        final StandInNe none = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort); // not started: no answer
        CybAdapter adapter = (CybAdapter) ((CachedSNMPAdapter) adapter(none.ip, "public")).getAdapter();
        try {
            adapter.tryToGetAttributes(Arrays.asList("sysName.0"), true, null);
            fail("read without contact");
        } catch (EquipmentCommunicationException expected) {
            adapter.resetUnsuccessfulOperationTimer();
        }
        // the recommended address gives no answer, the NE answers on its other connected address
        adapter.setAccessHelper(new IPAccessHelper() {
            public String[] getConnectedIPs() {
                return new String[] {ne.ip};
            }

            public String getRecommendedInterface() {
                return none.ip;
            }

            public void setConnected(String ip, boolean connected) {
            }

            public void forceIpPolling() {
            }

            public void shutdown() {
            }

            public void handlePingReport(PingReport report) {
            }
        });
        assertEquals("edge-1", adapter.tryToGetAttributes(Arrays.asList("sysName.0"), true, null).get("sysName"));
    }

    @Test
    public void anAdapterWithoutItsCacheIsNotMade() throws Exception {
        BaseService caches = ServiceLocator.getInstance().lookup("CacheFactory", false);
        ServiceLocator.getInstance().bind("CacheFactory", null);
        try {
            adapter(ne.ip, "public");
            fail("adapter made without its cache");
        } catch (EnvironmentException expected) {
        } finally {
            ServiceLocator.getInstance().bind("CacheFactory", caches);
        }
    }

    @Test
    public void aScanTellsOfEachAddressOnce() throws Exception {
        // the first answers (no answer within 5 ms) come while the first requests are still being
        // sent; they went wrong in about one scan of twenty
        for (int i = 0; i < 100; i++) {
            final Map<String, Integer> told = new ConcurrentHashMap<String, Integer>();
            final CountDownLatch finished = new CountDownLatch(1);
            final int[] toldWhenFinished = new int[1];
            adapter(ne.ip, "public").scanNetwork("127.0.9.0/26", "sysName.0", "public", 0, 5, new ScanListener() {
                public void connectionOk(String ip, Object value, Object handback) {
                    told.merge(ip, 1, Integer::sum);
                }

                public void connectionNok(String ip, Object handback) {
                    told.merge(ip, 1, Integer::sum);
                }

                public void finished(Object handback) {
                    toldWhenFinished[0] = told.size();
                    finished.countDown();
                }
            }, null);
            assertTrue("scan " + i + " not finished, told of " + told.size(), finished.await(10, TimeUnit.SECONDS));
            assertEquals("scan " + i + " finished before all were told", 62, toldWhenFinished[0]);
            assertFalse("scan " + i + " told of an address twice", told.containsValue(2));
        }
    }

    private static void assertNoContact(SnmpAdapter adapter) {
        try {
            adapter.getAttribute("sysName.0", null);
            fail("read without contact");
        } catch (EquipmentCommunicationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Timeout to "));
        }
    }
}
