package no.dravivio.im.AXXCONNECT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the AXXCONNECT from the server's start, against a stand-in AXXCONNECT serving
 * res/config/sim/127.0.0.3.sim (slot 1 an aggregate module with two STM-1 ports, slot 2 an E1
 * module, slot 3 a 4xFE mapper module, slot 4 empty; bridge and STM-4 licensed), and its rules
 * that differ from the AXXEDGE's: the features of its root and the sources of its path alarms.
 */
public class AxxConnectJobsTest {

    private static final String IP = "127.0.0.3";
    private static final RID NE = new RID(IP);
    private static final String PKG = "no.dravivio.im.AXXCONNECT.";
    private static final MOID ROOT = new MOID(PKG + "AXXCONNECT", "eqroot", NE);
    /** The objects of the AXXCONNECT MIB (axxConnectObjects, res/mibs/AXXCONNECT). */
    private static final String OBJECTS = "1.3.6.1.4.1.7546.1.8.1.2.";

    private static ManagementServer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        admin = NmServer.start("AXXCONNECT@" + IP);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    private static MOID moid(String cls, String oid) {
        return new MOID(cls, oid, NE);
    }

    private static int value(Object axxEnum) {
        return ((AxxEnum) axxEnum).value();
    }

    @Test
    public void loadedNeIsShownSetCrossConnectedAndAlarmedAsTheNe() throws Exception {
        // its root, modules, ports and inventory with the values the NE serves
        assertEquals("connect-1", admin.getAttribute(ROOT, "NativeName"));
        MOID aggregate = moid(PKG + "slot.AggregateModule", "slot:1");
        MOID e1 = moid(PKG + "slot.E1Module", "slot:2");
        MOID mapper = moid(PKG + "slot.Slot", "slot:3");
        assertEquals(23, value(admin.getAttribute(aggregate, "AggregateMode")));
        assertEquals(25, value(admin.getAttribute(e1, "NativeModule")));
        assertEquals(26, value(admin.getAttribute(mapper, "ExpectedModule")));
        assertEquals(25, value(admin.getAttribute(moid(PKG + "csm.CsmModule", "csm:2"), "ExpectedModule")));
        assertEquals(2, NmServer.children(aggregate, "no.dravivio.im.AXXEDGE.sdh.SDHPort").size());
        assertEquals(16, NmServer.children(e1, "no.dravivio.im.AXXEDGE.pdh.PDHPort").size());
        assertEquals(4, NmServer.children(mapper, "no.dravivio.im.AXXEDGE.ethernet.LANX").size());
        assertEquals("T04A654321", admin.getAttribute(moid("no.dravivio.im.AXXEDGE.device.DeviceHardware",
            "axxConnectDeviceHwInventoryEntry:1"), "SerialNumber"));

        // a set reaches the NE
        admin.setAttribute(mapper, new Attribute("Description", "Mapper A"));
        assertEquals("Mapper A", NmServer.neGet(IP, OBJECTS + "2.2.1.7.3").toString());

        // any TU12 of STM-1 1.1 is offered free (the NE's structure of its ports); a VC12
        // cross-connect of one to E1 2.2 is a row of the NE's table until it is deleted
        AttributeList where = new AttributeList();
        where.add("Layer", 1);
        where.add("Slot", 1);
        where.add("Port", 1);
        AxxIterator free = (AxxIterator) admin.invoke(moid(PKG + "xc.XCFabric", "xcFabric"), "query",
            new Object[] {0x10, null, where}, new String[] {"int", String[].class.getName(), IWhere.class.getName()});
        List<Object> ids = new ArrayList<Object>();
        while (free.hasNext()) {
            for (Object tp : free.next_n(100)) {
                ids.add(((AttributeList) tp).getValue("Id"));
            }
        }
        assertTrue(ids.contains(moid("no.dravivio.im.AXXEDGE.sdh.TU12", "tu12:1.1.1.1.3.7.3")));
        MOID fabric = moid(PKG + "xc.NewXCFabric", "newXcFabric");
        AttributeList params = new AttributeList();
        params.add("A", new SPCBKLM(1, 1, new CBKLM("1.1.3.7.3")));
        params.add("B", new SPCBKLM(2, 2, new CBKLM("0.0.0.0.0")));
        params.add("Direction", new AxxEnum(2, "Direction"));
        params.add("Description", "E1 2.2");
        String[] sig = {"int", AttributeList.class.getName(), "no.dravivio.common.IStatusFeedback"};
        MOID xc = (MOID) admin.invoke(fabric, "create", new Object[] {1, params, null}, sig);
        String rowStatus = OBJECTS + "3.5.1.1.14.1.1.1.1.3.7.3.2.2.0.0.0.0.0";
        assertEquals("1", NmServer.neGet(IP, rowStatus).toString());
        assertEquals("E1 2.2", admin.getAttribute(xc, "Description"));
        admin.invoke(fabric, "delete", new Object[] {xc, Boolean.FALSE, null},
            new String[] {MOID.class.getName(), Boolean.class.getName(), sig[2]});
        assertNull(NmServer.neGet(IP, rowStatus));

        // a trap of the NE becomes an active alarm of its port
        NmServer.alarmTrap(IP, "axxConnect", 4, 1, 1, "0,0,0,0,0", 2, 2);
        AlarmNotification alarm = NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1"));
        assertNotNull(alarm);
        assertEquals("1.4.2", alarm.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, alarm.getSeverity());
    }

    @Test
    public void featuresFollowTheFeatureTableAndTheE1Module() throws Exception {
        FeatureList features = NmServer.features(ROOT, "bridge");
        assertTrue(features.isEnabled("bridge"));
        assertTrue(features.isEnabled("stm4"));
        assertFalse(features.isEnabled("osi"));
        assertTrue(features.isEnabled("connect_pdh"));
    }

    @Test
    public void pathAlarmOfAMapperSlotIsItsWanChannelOnTheLanxPort() throws Exception {
        // slot 3 holds a mapper module: its VC12 paths are WAN channels, channel port 5 is LANX 1
        NmServer.alarmTrap(IP, "axxConnect", 20, 3, 5, "1,1,1,1,1", 1, 3);
        AlarmNotification wan = NmServer.alarm(ROOT,
            moid("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel", "vc12Channel:3.5.1.1.1.1.1"));
        assertNotNull(wan);
        assertEquals(moid("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:3.1"), wan.getDefinedAggregation());
        // a VC12 path of the aggregate module is a path of the PDH side
        NmServer.alarmTrap(IP, "axxConnect", 20, 1, 1, "1,1,1,1,1", 1, 3);
        assertNotNull(NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.pdh.VC12", "vc12:1.1.1.1.1.1.1")));
    }
}
