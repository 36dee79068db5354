package no.dravivio.im.OMS846;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The jobs of the OMS846 from the server's start, against a stand-in OMS846 serving
 * res/config/sim/127.0.0.4.sim (STM-1 ports in slots 1 and 2, E1 ports in slot 3, Ethernet ports
 * in slot 4; ROSI licensed), and its rules that differ from the AXXEDGE's: the ROSI feature of its
 * root and the Ethernet port alarms, which the NE numbers otherwise than its LANX ports.
 */
public class Oms846JobsTest {

    private static final String IP = "127.0.0.4";
    private static final RID NE = new RID(IP);
    private static final String SLOT = "no.dravivio.im.OMS846.slot.Slot";
    /** The objects of the OMS846 MIB (oms846Objects, res/mibs/OMS846). */
    private static final String OBJECTS = "1.3.6.1.4.1.193.159.1.1.2.";

    private static ManagementServer admin;
    private static int trapNumber = 100;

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

    /** The children of the MBean of the class, as the tree asks for them. */
    private static List<MOID> children(MOID parent, String cls) {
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

    /** What the stand-in NE holds at the numeric object id; null when it has no such object. */
    private static Variable neGet(String oid) throws Exception {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            CommunityTarget target = new CommunityTarget(new UdpAddress(IP + "/161"), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(oid)));
            Variable v = snmp.send(pdu, target).getResponse().get(0).getVariable();
            return v.isException() ? null : v;
        } finally {
            snmp.close();
        }
    }

    /** Makes the NE send an alarm trap (always the same variables, as the NE sends them). */
    private static void trap(int moClass, int slot, int port, int alarmId, int severity) throws Exception {
        String p = " oms846TrapAlarm";
        NmServer.ne(IP, "trap v1 oms846Traps 6 1" + p + "TrapNumber.0=" + (trapNumber++) + p + "MoClass.0=" + moClass
            + p + "SlotNumber.0=" + slot + p + "PortNumber.0=" + port + p + "CBKLM.0(ba)=0,0,0,0,0" + p + "AlarmId.0="
            + alarmId + p + "Severity.0=" + severity + p + "Description.0=alarm");
    }

    /** The active alarm of the NE whose source is the MBean; waits up to 20 s for it. */
    private static AlarmNotification alarm(MOID source) throws Exception {
        FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager",
            new RID("DBResource")), admin);
        MOID root = moid("no.dravivio.im.OMS846.OMS846", "eqroot");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            AxxIterator alarms = fm.getActiveAlarms(new NotExprFilter("NE='" + root + "'"));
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

    @Test
    public void loadedNeIsShownSetCrossConnectedAndAlarmedAsTheNe() throws Exception {
        // its root, slots, ports and inventory with the values the NE serves
        assertEquals("oms-1", admin.getAttribute(moid("no.dravivio.im.OMS846.OMS846", "eqroot"), "NativeName"));
        assertEquals(12, ((AxxEnum) admin.getAttribute(moid(SLOT, "slot:3"), "ExpectedModule")).value());
        assertEquals(2, children(moid(SLOT, "slot:2"), "no.dravivio.im.AXXEDGE.sdh.SDHPort").size());
        assertEquals(21, children(moid(SLOT, "slot:3"), "no.dravivio.im.AXXEDGE.pdh.PDHPort").size());
        List<MOID> lanx = children(moid(SLOT, "slot:4"), "no.dravivio.im.AXXEDGE.ethernet.LANX");
        assertEquals(4, lanx.size());
        // the NE reports the product number without the order item's "/"
        MOID hardware = moid("no.dravivio.im.AXXEDGE.device.DeviceHardware", "deviceHardware");
        assertEquals("BFD 846 01", admin.getAttribute(hardware, "ProductNumber"));
        assertEquals("BFD 846 01/1", admin.getAttribute(hardware, "OrderNumber"));

        // a set reaches the NE
        admin.setAttribute(lanx.get(1), new Attribute("Description", "Uplink"));
        assertEquals("Uplink", neGet(OBJECTS + "6.1.1.7.4.2").toString());

        // a VC12 cross-connect STM-1 1.1 - E1 3.2 is a row of the NE's table until it is deleted
        MOID fabric = moid("no.dravivio.im.OMS846.xc.NewXCFabric", "newXcFabric");
        AttributeList params = new AttributeList();
        params.add("A", new SPCBKLM(1, 1, new CBKLM("1.1.1.1.2")));
        params.add("B", new SPCBKLM(3, 2, new CBKLM("0.0.0.0.0")));
        params.add("Direction", new AxxEnum(2, "Direction"));
        String[] sig = {"int", AttributeList.class.getName(), "no.dravivio.common.IStatusFeedback"};
        MOID xc = (MOID) admin.invoke(fabric, "create", new Object[] {1, params, null}, sig);
        String rowStatus = OBJECTS + "3.5.1.1.14.1.1.1.1.1.1.2.3.2.0.0.0.0.0";
        assertEquals("1", neGet(rowStatus).toString());
        admin.invoke(fabric, "delete", new Object[] {xc, Boolean.FALSE, null},
            new String[] {MOID.class.getName(), Boolean.class.getName(), sig[2]});
        assertNull(neGet(rowStatus));

        // a trap of the NE becomes an active alarm of its port
        trap(4, 2, 2, 2, 2);
        AlarmNotification alarm = alarm(moid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.2"));
        assertNotNull(alarm);
        assertEquals("1.4.2", alarm.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, alarm.getSeverity());
    }

    @Test
    public void rosiFollowsRowThreeOfTheFeatureTable() throws Exception {
        MOID root = moid("no.dravivio.im.OMS846.OMS846", "eqroot");
        FeatureList features = admin.getFeatures(root, false);
        for (long end = System.currentTimeMillis() + 20000; !features.isEnabled("rosi")
                && System.currentTimeMillis() < end; Thread.sleep(250)) {
            features = admin.getFeatures(root, false);
        }
        assertTrue(features.isEnabled("rosi"));
    }

    @Test
    public void ethernetPortAlarmIsAnAlarmOfTheLanxOfThatPort() throws Exception {
        // the NE reports an Ethernet port of slot 4 as port 2 (LANX 1) or as port 4 + n (LANX n)
        trap(38, 4, 6, 1, 2);
        AlarmNotification alarm = alarm(moid("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:4.2"));
        assertNotNull(alarm);
        assertEquals("4.2", alarm.getLocation().toString());
    }
}
