package no.dravivio.im.OMS846;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
 * The jobs of the OMS846 from the server's start, against a stand-in OMS846 serving
 * res/config/sim/127.0.0.4.sim (STM-1 ports in slots 1 and 2, E1 ports in slot 3, Ethernet ports
 * in slot 4; ROSI licensed), and its rules that differ from the AXXEDGE's: the ROSI feature of its
 * root and the Ethernet port alarms, which the NE numbers otherwise than its LANX ports.
 */
public class Oms846JobsTest {

    private static final String IP = "127.0.0.4";
    private static final RID NE = new RID(IP);
    private static final MOID ROOT = new MOID("no.dravivio.im.OMS846.OMS846", "eqroot", NE);
    private static final String SLOT = "no.dravivio.im.OMS846.slot.Slot";
    /** The objects of the OMS846 MIB (oms846Objects, res/mibs/OMS846). */
    private static final String OBJECTS = "1.3.6.1.4.1.193.159.1.1.2.";

    private static ManagementServer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        admin = NmServer.start("OMS846@" + IP);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NmServer.stop();
    }

    private static MOID moid(String cls, String oid) {
        return new MOID(cls, oid, NE);
    }

    @Test
    public void loadedNeIsShownSetCrossConnectedAndAlarmedAsTheNe() throws Exception {
        // its root, slots, ports and inventory with the values the NE serves
        assertEquals("oms-1", admin.getAttribute(ROOT, "NativeName"));
        assertEquals(25, ((AxxEnum) admin.getAttribute(moid(SLOT, "slot:3"), "ExpectedModule")).value());
        assertEquals(2, NmServer.children(moid(SLOT, "slot:2"), "no.dravivio.im.AXXEDGE.sdh.SDHPort").size());
        assertEquals(16, NmServer.children(moid(SLOT, "slot:3"), "no.dravivio.im.AXXEDGE.pdh.PDHPort").size());
        List<MOID> lanx = NmServer.children(moid(SLOT, "slot:4"), "no.dravivio.im.AXXEDGE.ethernet.LANX");
        assertEquals(4, lanx.size());
        // the NE reports the product number without the order item's "/"
        MOID hardware = moid("no.dravivio.im.AXXEDGE.device.DeviceHardware", "deviceHardware");
        assertEquals("BFD 846 01", admin.getAttribute(hardware, "ProductNumber"));
        assertEquals("BFD 846 01/1", admin.getAttribute(hardware, "OrderNumber"));

        // a set reaches the NE
        admin.setAttribute(lanx.get(1), new Attribute("Description", "Uplink"));
        assertEquals("Uplink", NmServer.neGet(IP, OBJECTS + "6.1.1.7.4.2").toString());

        // a VC12 cross-connect of a TU12 of STM-1 1.1 (the NE's structure of its ports) to E1 3.2
        // is a row of the NE's table until it is deleted
        MOID fabric = moid("no.dravivio.im.OMS846.xc.NewXCFabric", "newXcFabric");
        AttributeList params = new AttributeList();
        params.add("A", new SPCBKLM(1, 1, new CBKLM("1.1.3.7.3")));
        params.add("B", new SPCBKLM(3, 2, new CBKLM("0.0.0.0.0")));
        params.add("Direction", new AxxEnum(2, "Direction"));
        String[] sig = {"int", AttributeList.class.getName(), "no.dravivio.common.IStatusFeedback"};
        MOID xc = (MOID) admin.invoke(fabric, "create", new Object[] {1, params, null}, sig);
        String rowStatus = OBJECTS + "3.5.1.1.14.1.1.1.1.3.7.3.3.2.0.0.0.0.0";
        assertEquals("1", NmServer.neGet(IP, rowStatus).toString());
        admin.invoke(fabric, "delete", new Object[] {xc, Boolean.FALSE, null},
            new String[] {MOID.class.getName(), Boolean.class.getName(), sig[2]});
        assertNull(NmServer.neGet(IP, rowStatus));

        // a trap of the NE becomes an active alarm of its port
        NmServer.alarmTrap(IP, "oms846", 4, 2, 2, "0,0,0,0,0", 2, 2);
        AlarmNotification alarm = NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.2"));
        assertNotNull(alarm);
        assertEquals("1.4.2", alarm.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, alarm.getSeverity());
    }

    @Test
    public void rosiFollowsRowThreeOfTheFeatureTable() throws Exception {
        FeatureList features = NmServer.features(ROOT, "rosi");
        assertTrue(features.isEnabled("rosi"));
    }

    @Test
    public void ethernetPortAlarmIsAnAlarmOfTheLanxOfThatPort() throws Exception {
        // the NE reports an Ethernet port of slot 4 as port 2 (LANX 1) or as port 4 + n (LANX n)
        NmServer.alarmTrap(IP, "oms846", 38, 4, 6, "0,0,0,0,0", 1, 2);
        AlarmNotification alarm = NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:4.2"));
        assertNotNull(alarm);
        assertEquals("4.2", alarm.getLocation().toString());
    }

    /** A trap the NE logged but that did not arrive is read from its trap log when the next one comes. */
    @Test
    public void trapLostOnTheWayIsFetchedFromTheNesTrapLog() throws Exception {
        String p = " oms846TrapAlarm";
        String alarm = p + "SlotNumber.0=1" + p + "PortNumber.0=2" + p + "CBKLM.0(ba)=0,0,0,0,0" + p + "Severity.0=2";
        NmServer.ne(IP, "log v1 oms846Traps 6 1" + p + "TrapNumber.0=901" + p + "MoClass.0=4" + p + "AlarmId.0=2" + alarm);
        NmServer.ne(IP, "trap v1 oms846Traps 6 1" + p + "TrapNumber.0=902" + p + "MoClass.0=9" + p + "AlarmId.0=1" + alarm);
        assertNotNull(NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.sdh.MS", "ms:1.2")));
        AlarmNotification lost = NmServer.alarm(ROOT, moid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2"));
        assertNotNull(lost);
        assertEquals("1.4.2", lost.getAlarmId());
    }
}
