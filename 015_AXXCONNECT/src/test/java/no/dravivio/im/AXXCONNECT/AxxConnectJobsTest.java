package no.dravivio.im.AXXCONNECT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The jobs of the AXXCONNECT from the server's start, against a stand-in AXXCONNECT serving
 * res/config/sim/127.0.0.3.sim (slot 1 an aggregate module with two STM-1 ports, slot 2 an E1
 * module, slot 3 a 4xFE mapper module, slot 4 empty; bridge and STM-4 licensed), and its rules
 * that differ from the AXXEDGE's: the features of its root and the sources of its path alarms.
 */
public class AxxConnectJobsTest {

    private static final String IP = "127.0.0.3";
    private static final RID NE = new RID(IP);
    private static final String PKG = "no.dravivio.im.AXXCONNECT.";
    /** The objects of the AXXCONNECT MIB (axxConnectObjects, res/mibs/AXXCONNECT). */
    private static final String OBJECTS = "1.3.6.1.4.1.7546.1.8.1.2.";

    private static ManagementServer admin;
    private static int trapNumber = 100;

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

    private static int value(Object axxEnum) {
        return ((AxxEnum) axxEnum).value();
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
    private static void trap(int moClass, int slot, int port, String cbklm, int alarmId, int severity) throws Exception {
        String p = " axxConnectTrapAlarm";
        NmServer.ne(IP, "trap v1 axxConnectTraps 6 1" + p + "TrapNumber.0=" + (trapNumber++) + p + "MoClass.0=" + moClass
            + p + "SlotNumber.0=" + slot + p + "PortNumber.0=" + port + p + "CBKLM.0(ba)=" + cbklm + p + "AlarmId.0="
            + alarmId + p + "Severity.0=" + severity + p + "Description.0=alarm");
    }

    /** The active alarm of the NE whose source is the MBean; waits up to 20 s for it. */
    private static AlarmNotification alarm(MOID source) throws Exception {
        FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager",
            new RID("DBResource")), admin);
        MOID root = moid(PKG + "AXXCONNECT", "eqroot");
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
        // its root, modules, ports and inventory with the values the NE serves
        assertEquals("connect-1", admin.getAttribute(moid(PKG + "AXXCONNECT", "eqroot"), "NativeName"));
        MOID aggregate = moid(PKG + "slot.AggregateModule", "slot:1");
        MOID e1 = moid(PKG + "slot.E1Module", "slot:2");
        MOID mapper = moid(PKG + "slot.Slot", "slot:3");
        assertEquals(21, value(admin.getAttribute(aggregate, "AggregateMode")));
        assertEquals(25, value(admin.getAttribute(e1, "NativeModule")));
        assertEquals(26, value(admin.getAttribute(mapper, "ExpectedModule")));
        assertEquals(25, value(admin.getAttribute(moid(PKG + "csm.CsmModule", "csm:2"), "ExpectedModule")));
        assertEquals(2, children(aggregate, "no.dravivio.im.AXXEDGE.sdh.SDHPort").size());
        assertEquals(21, children(e1, "no.dravivio.im.AXXEDGE.pdh.PDHPort").size());
        assertEquals(4, children(mapper, "no.dravivio.im.AXXEDGE.ethernet.LANX").size());
        assertEquals("T04A654321", admin.getAttribute(moid("no.dravivio.im.AXXEDGE.device.DeviceHardware",
            "deviceHardware"), "SerialNumber"));

        // a set reaches the NE
        admin.setAttribute(mapper, new Attribute("Description", "Mapper A"));
        assertEquals("Mapper A", neGet(OBJECTS + "2.2.1.7.3").toString());

        // a VC12 cross-connect STM-1 1.1 - E1 2.2 is a row of the NE's table until it is deleted
        MOID fabric = moid(PKG + "xc.NewXCFabric", "newXcFabric");
        AttributeList params = new AttributeList();
        params.add("A", new SPCBKLM(1, 1, new CBKLM("1.1.1.1.2")));
        params.add("B", new SPCBKLM(2, 2, new CBKLM("0.0.0.0.0")));
        params.add("Direction", new AxxEnum(2, "Direction"));
        params.add("Description", "E1 2.2");
        String[] sig = {"int", AttributeList.class.getName(), "no.dravivio.common.IStatusFeedback"};
        MOID xc = (MOID) admin.invoke(fabric, "create", new Object[] {1, params, null}, sig);
        String rowStatus = OBJECTS + "3.5.1.1.14.1.1.1.1.1.1.2.2.2.0.0.0.0.0";
        assertEquals("1", neGet(rowStatus).toString());
        assertEquals("E1 2.2", admin.getAttribute(xc, "Description"));
        admin.invoke(fabric, "delete", new Object[] {xc, Boolean.FALSE, null},
            new String[] {MOID.class.getName(), Boolean.class.getName(), sig[2]});
        assertNull(neGet(rowStatus));

        // a trap of the NE becomes an active alarm of its port
        trap(4, 1, 1, "0,0,0,0,0", 2, 2);
        AlarmNotification alarm = alarm(moid("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1"));
        assertNotNull(alarm);
        assertEquals("1.4.2", alarm.getAlarmId());
        assertEquals(Severity.SEVERITY_MAJOR, alarm.getSeverity());
    }

    @Test
    public void featuresFollowTheFeatureTableAndTheE1Module() throws Exception {
        MOID root = moid(PKG + "AXXCONNECT", "eqroot");
        FeatureList features = admin.getFeatures(root, false);
        for (long end = System.currentTimeMillis() + 20000; !features.isEnabled("bridge")
                && System.currentTimeMillis() < end; Thread.sleep(250)) {
            features = admin.getFeatures(root, false);
        }
        assertTrue(features.isEnabled("bridge"));
        assertTrue(features.isEnabled("stm4"));
        assertFalse(features.isEnabled("osi"));
        assertTrue(features.isEnabled("connect_pdh"));
    }

    @Test
    public void pathAlarmOfAMapperSlotIsItsWanChannelOnTheLanxPort() throws Exception {
        // slot 3 holds a mapper module: its VC12 paths are WAN channels, channel port 5 is LANX 1
        trap(20, 3, 5, "1,1,1,1,1", 1, 3);
        AlarmNotification wan = alarm(moid("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel", "vc12Channel:3.5.1.1.1.1.1"));
        assertNotNull(wan);
        assertEquals(moid("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:3.1"), wan.getDefinedAggregation());
        // a VC12 path of the aggregate module is a path of the PDH side
        trap(20, 1, 1, "1,1,1,1,1", 1, 3);
        assertNotNull(alarm(moid("no.dravivio.im.AXXEDGE.pdh.VC12", "vc12:1.1.1.1.1.1.1")));
    }
}
