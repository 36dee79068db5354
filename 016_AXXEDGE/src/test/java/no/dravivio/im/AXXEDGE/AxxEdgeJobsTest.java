package no.dravivio.im.AXXEDGE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.AXXEDGE.device.Restart;
import no.dravivio.im.AXXEDGE.xc.WanXcLoader;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.filter.AlarmRIDFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the AXXEDGE model, run against the NMServer profile of res/config started in a
 * process of its own (NmServer) with a stand-in AXXEDGE (res/config/sim/127.0.0.2.sim) on a free
 * loopback address, loaded by the server. The test logs in as a client does and checks what reaches the NE with SNMP gets of its
 * own. Ports and their values are those of the values file: SDH ports 1.1, 1.2, E1 ports
 * 2.1-2.8, LANX ports 3.1, 3.2, slot 4 empty, one active alarm (LOS on SDH port 1.2).
 */
public class AxxEdgeJobsTest {
    // OIDs of AXXEDGE-MIB, AXX-VLAN-MIB and AXX-MEF-MIB (res/mibs/AXXEDGE)
    private static final String SDH_PORT_ADMIN_STATUS = "1.3.6.1.4.1.7546.1.4.1.2.3.1.1.4";
    private static final String MODULE_EXPECTED_MODULE = "1.3.6.1.4.1.7546.1.4.1.2.2.1.1.2";
    private static final String XC_TU12_ROW_STATUS = "1.3.6.1.4.1.7546.1.4.1.2.3.5.1.1.14";
    private static final String VLAN_ID = "1.3.6.1.4.1.7546.2.1.1.2";
    private static final String MEF_SERVICE_DESCRIPTION = "1.3.6.1.4.1.7546.3.1.3.1.3";
    private static final String MEF_UNI_NAME = "1.3.6.1.4.1.7546.3.1.1.1.3";
    private static final String MEF_EVC_NAME = "1.3.6.1.4.1.7546.3.1.4.1.3";
    private static final String MEF_BWP_NAME = "1.3.6.1.4.1.7546.3.1.5.1.2";
    private static final String CDB_BACKUP_FILE = "1.3.6.1.4.1.7546.1.4.1.2.1.3.1";
    private static final String CDB_RESTORE_FILE = "1.3.6.1.4.1.7546.1.4.1.2.1.3.3";
    private static final String RESTART_STATUS = "1.3.6.1.4.1.7546.1.4.1.2.1.4.5";
    private static final String TRAPS = "1.3.6.1.4.1.7546.1.4.1.2.11.1";

    private static String neIp;
    private static RID rid;
    private static MOID root;
    private static ManagementServer ms;

    @BeforeClass
    public static void start() throws Exception {
        neIp = NmServer.freeLoopbackAddress();
        rid = new RID(neIp);
        root = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", rid);
        NmServer.edit("FileTransfer.xml", "port=\"69\"", "port=\"" + NmServer.freePort(true) + "\"");
        NmServer.edit("FileTransfer.xml", "127.0.0.1:13179", "127.0.0.1:" + NmServer.freePort(false));
        NmServer.addService("<service name=\"G826Probe\" class=\"" + G826ProbeService.class.getName() + "\" depends=\"NeLoaderProbe\">"
            + "<property name=\"ne\" value=\"" + neIp + "\"/><property name=\"queries\" value=\"0/0, 0/1, 1/1\"/></service>");
        // a flow control point of UNI 3.12 (service 7), whose index starts as those of UNI 3.1 do
        NmServer.edit("sim/127.0.0.2.sim", "axxMefConfigFcpRowStatus.3.2.7(i)=1", "axxMefConfigFcpRowStatus.3.2.7(i)=1\n"
            + "axxMefConfigFcpEntry.2=3.12.7\naxxMefConfigFcpEncapsulation.3.12.7(i)=2\naxxMefConfigFcpRowStatus.3.12.7(i)=1");
        ms = NmServer.start(neIp);
    }

    @AfterClass
    public static void stop() throws Exception {
        NmServer.stop();
    }

    @Test
    public void neRootInventorySlotsAndPortsAppearWithTheServedValues() throws Exception {
        assertEquals("edge-1", ms.getAttribute(root, "NativeName"));
        assertEquals(4, ms.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", null, rid)).size());
        assertEquals(2, ((AxxEnum) ms.getAttribute(mo("slot.Slot", "slot:1"), "ExpectedModule")).value());
        assertEquals("CXP 901 1648/3",
            ms.getAttribute(mo("device.DeviceSoftware", "axxEdgeSwdlDeviceInventoryEntry:1"), "Bank1productNumber"));
        // the software inventory as the software download reaches it: Device.PhysicalInventory.Software
        MOID[] rows = software(mo("device.Device", "device"));
        assertEquals(2, rows.length);
        assertEquals("AXXEDGE FW", ms.getAttribute(rows[1], "Name"));
        // and a slot's: the firmware rows of that slot alone
        rows = software(mo("slot.Slot", "slot:3"));
        assertEquals(1, rows.length);
        assertEquals("GE FW", ms.getAttribute(rows[0], "Name"));
        assertEquals(2, ms.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", null, rid)).size());
        assertEquals(8, ms.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.pdh.PDHPort", null, rid)).size());
        assertEquals(2, ms.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", null, rid)).size());
        assertEquals("E1 2.3", ms.getAttribute(port("pdh.PDHPort", "2.3"), "Description"));
    }

    @Test
    public void portAdminStatusAndSlotExpectedModuleAreSetOnTheNe() throws Exception {
        ms.setAttribute(port("sdh.SDHPort", "1.2"), new Attribute("AdminStatus", new AxxEnum(2, "AdminStatus")));
        assertEquals("2", get(SDH_PORT_ADMIN_STATUS + ".1.2"));

        MOID slot4 = mo("slot.Slot", "slot:4");
        assertEquals(22, ((AxxEnum) ms.getAttribute(slot4, "ExpectedModule")).value());
        ms.setAttribute(slot4, new Attribute("ExpectedModule", new AxxEnum(7, "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModule")));
        assertEquals("7", get(MODULE_EXPECTED_MODULE + ".4"));
    }

    @Test
    public void crossConnectIsCreatedAndDeletedAndUnknownTypeCodesCreateNothing() throws Exception {
        MOID fabric = mo("xc.NewXCFabric", "newXcFabric");
        String[] sig = {"int", AttributeList.class.getName(), "no.dravivio.common.IStatusFeedback"};
        AttributeList ends = new AttributeList();
        ends.add("A", new SPCBKLM("1/1/1.1.1.2.1"));
        ends.add("B", new SPCBKLM("2/2/1.1.1.1.1"));
        ends.add("Description", "E1 2.2");
        // type 1: a point-to-point cross-connect, a row of the VC12 table indexed by both ends
        MOID xc = (MOID) ms.invoke(fabric, "create", new Object[] {1, ends, null}, sig);
        String idx = "1.1.1.1.1.2.1.2.2.1.1.1.1.1";
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.xc.PPXC", "<Tu12Vc12>axxEdgeSdhXcTu12Vc12PpEntry:" + idx, rid), xc);
        assertEquals("1", get(XC_TU12_ROW_STATUS + "." + idx));

        ms.invoke(fabric, "delete", new Object[] {xc, Boolean.FALSE, null},
            new String[] {MOID.class.getName(), Boolean.class.getName(), "no.dravivio.common.IStatusFeedback"});
        assertNull(get(XC_TU12_ROW_STATUS + "." + idx));

        assertNull(ms.invoke(fabric, "create", new Object[] {2, ends, null}, sig));
    }

    @Test
    public void vlanIsCreatedAndDeleted() throws Exception {
        MOID table = table(ms.getAttribute(mo("bridge.VLANRoot", "vlanRoot"), "VLAN"));
        AttributeList vlan = new AttributeList();
        vlan.add("VlanId", 200);
        vlan.add("Description", "v200");
        // the next free VLAN ifIndex after the NE's VLAN 100000
        MOID row = (MOID) ms.invoke(table, "addRow", new Object[] {vlan}, new String[] {AttributeList.class.getName()});
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.bridge.VLAN", "vlanEntry:100001", rid), row);
        assertEquals("200", get(VLAN_ID + ".100001"));

        ms.invoke(table, "deleteRow", new Object[] {row}, new String[] {MOID.class.getName()});
        assertNull(get(VLAN_ID + ".100001"));
    }

    @Test
    public void ethernetServiceWithUniEvcAndBandwidthProfileIsCreatedThroughTheHandler() throws Exception {
        MOID handler = ms.queryMBeans(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, rid)).getMOID(0);
        AttributeList uni = new AttributeList();
        uni.add("LANXPort", new AxxMOIDEnum("3.1", "UNI_ALL_LANX_PORTS", new ContId("AXXEDGE")));
        uni.add("UniName", "uni-3.1");
        for (String profile : new String[] {"PriorityToColourMapping", "IngressUniBandwidthProfile", "EgressUniBandwidthProfile",
                "IngressColourToPriorityMapping", "EgressColourToPriorityMapping", "UniCosProfile"}) {
            uni.add(profile, 0);
        }
        MOID newUni = (MOID) ms.invoke(handler, "createUNI", new Object[] {uni}, new String[] {AttributeList.class.getName()});
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.es.UNI", "axxMefConfigUniEntry:3.1", rid), newUni);
        assertEquals("uni-3.1", get(MEF_UNI_NAME + ".3.1"));

        MOID service = (MOID) ms.invoke(handler, "createEthernetService",
            new Object[] {new AxxEnum(1, "ETHERNET_SERVICE_TYPES"), "epl-1"},
            new String[] {AxxEnum.class.getName(), String.class.getName()});
        // the NE gives the next free service index
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.es.EthernetService", "axxMefConfigServiceEntry:1", rid), service);
        assertEquals("epl-1", get(MEF_SERVICE_DESCRIPTION + ".1"));
        // the service's EVC settings go to the NE's EVC of the same index
        assertTrue(ms.queryMBeans(new MOID(service.getClassname(), null, rid)).contains(service));
        AttributeList evc = new AttributeList();
        evc.add("EvcName", "evc-1");
        ms.setAttributes(service, evc);
        assertEquals("evc-1", get(MEF_EVC_NAME + ".1"));

        Object profiles = ms.getAttribute(handler, "BandwidthProfile");
        AttributeList bwp = new AttributeList();
        bwp.add("Name", "bwp-1");
        bwp.add("Cir", 1000);
        bwp.add("Cbs", 64);
        bwp.add("Eir", 0);
        bwp.add("Ebs", 16);
        bwp.add("ColourMode", 1);
        MOID profile = (MOID) ms.invoke(table(profiles), "addRow", new Object[] {bwp}, new String[] {AttributeList.class.getName()});
        // the NE's next free profile index (1-3 are its egress only profiles)
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.es.BandwidthProfile", "axxMefConfigBandwidthProfileEntry:6", rid), profile);
        assertEquals("bwp-1", get(MEF_BWP_NAME + ".6"));
    }

    @Test
    public void trapBecomesAlarmWithItsSeverityBesideTheAlarmListOfTheNe() throws Exception {
        final FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager", new RID("DBResource")), ms);
        // the alarm list of the NE, read when it was loaded: LOS (1.4.1) major on SDH port 1.2
        final MOID port11 = mo("sdh.SDHPort", "sdh:1.1");
        final MOID port12 = mo("sdh.SDHPort", "sdh:1.2");
        await("Major", () -> severity(fm, "1.4.1", port12));
        trap(1, 4, 1, 1, 3);
        await("Minor", () -> severity(fm, "1.4.1", port11));
        trap(2, 4, 1, 1, 6);
        await(null, () -> severity(fm, "1.4.1", port11));
        assertEquals("Major", severity(fm, "1.4.1", port12));
        // MO class 2 with alarm 3: module failure (1.2.3) of the slot the trap names
        trap(1, 2, 3, 0, 1);
        await("Critical", () -> severity(fm, "1.2.3", mo("slot.Slot", "slot:1")));
    }

    @Test
    public void neLogIsReadThroughTheAlarmsObjectFoundAmongAllMBeansOfTheNe() throws Exception {
        MOID alarms = new MOID("no.dravivio.im.Alarms", "alarms", rid);
        assertTrue(ms.queryMBeans(new MOID(null, null, rid)).containsAll(java.util.Arrays.asList(root, alarms)));
        FaultManagerMBean fm = (FaultManagerMBean) MBeanProxy.findInstance(new MOID(null, "FaultManager", new RID("DBResource")), ms);
        // the alarm log of the values file: LOS raised, link down raised and cleared, a configuration change
        StringBuilder log = new StringBuilder();
        AxxIterator it = fm.getNeAlarms(new AlarmRIDFilter(rid), 7);
        while (it.hasNext()) {
            for (Object o : it.next_n(10)) {
                log.append(o instanceof AlarmNotification ? ((AlarmNotification) o).getAlarmId() + " "
                    + ((AlarmNotification) o).getSeverity() : ((EventNotification) o).getEventId()).append(", ");
            }
        }
        assertEquals("1.4.1 Major, 1.6.1 Minor, 1.6.1 Cleared, 2.1.9, ", log.toString());
    }

    @Test
    public void backupRestoreAndRestartSetTheirTriggersOnTheNe() throws Exception {
        // reached as the business services reach them: through the device's references
        MOID device = mo("device.Device", "device");
        MOID configData = ((AttRef) ms.getAttribute(device, "ConfigData")).getMoid();
        AttributeList backup = new AttributeList();
        backup.add("FileName", "site1.cdb");
        backup.add("TftpServerAddress", new IPAddress("127.0.0.1"));
        backup.add("Trigger", new AxxEnum(1, "no.dravivio.im.AXXEDGE.device.BackupCDB:Trigger"));
        ms.setAttributes(((AttRef) ms.getAttribute(configData, "BackupCDB")).getMoid(), backup);
        assertEquals("site1.cdb", get(CDB_BACKUP_FILE + ".0"));

        AttributeList restore = new AttributeList();
        restore.add("FileName", "site0.cdb");
        restore.add("TftpServerAddress", new IPAddress("127.0.0.1"));
        restore.add("NoRestart", 1);
        restore.add("Trigger", new AxxEnum(1, "no.dravivio.im.AXXEDGE.device.BackupCDB:Trigger"));
        ms.setAttributes(((AttRef) ms.getAttribute(configData, "RestoreCDB")).getMoid(), restore);
        assertEquals("site0.cdb", get(CDB_RESTORE_FILE + ".0"));

        AttributeList restart = new AttributeList();
        restart.add("RestartStatus", new AxxEnum(2, "no.dravivio.im.AXXEDGE.device.Restart:RestartStatus"));
        restart.add("FileType", new AxxEnum(2, "no.dravivio.im.AXXEDGE.device.Restart:FileType"));
        ms.setAttributes(((AttRef) ms.getAttribute(device, "Restart")).getMoid(), restart);
        assertEquals("2", get(RESTART_STATUS + ".0"));
    }

    /** A restart whose settings meet a communication failure is tried again and then started. */
    @Test
    public void restartIsTriedAgainWhenItsSettingsMeetACommunicationFailure() throws Exception {
        final List<String> sets = new ArrayList<String>();
        final ManagedResource ne = (ManagedResource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ManagedResource.class}, (proxy, method, args) -> {
                if (method.getName().startsWith("setAttribute") && sets.add(args[1] instanceof String
                        ? args[1] + "=" + args[2] : "settings") && sets.size() == 1) {
                    throw new EquipmentCommunicationException("no answer");
                }
                return null;
            });
        restartNow(ne);
        assertEquals("[settings, settings, StartSwdl=1]", sets.toString());
    }

    /** A restart of a unit that never answers fails after its tries. */
    @Test(expected = EquipmentCommunicationException.class)
    public void restartOfAUnitThatNeverAnswersFails() throws Exception {
        restartNow((ManagedResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ManagedResource.class},
            (proxy, method, args) -> {
                throw new EquipmentCommunicationException("no answer");
            }));
    }

    /** Sets "Restart now" of software on a Restart MBean of the resource. */
    private static void restartNow(final ManagedResource ne) throws Exception {
        Restart restart = new Restart(null) {
            {
                resource = ne;
                moid = mo("device.Restart", "deviceRestart");
            }
        };
        AttributeList atts = new AttributeList();
        atts.add("RestartStatus", new AxxEnum(2, "no.dravivio.im.AXXEDGE.device.Restart:RestartStatus"));
        atts.add("FileType", new AxxEnum(2, "no.dravivio.im.AXXEDGE.device.Restart:FileType"));
        restart.setAttributes(atts);
    }

    /** The details of a UNI row of the handler's UNIView, once read, go when the row is deleted. */
    @Test
    public void uniViewRowDeletedTakesItsDetailsAlong() throws Exception {
        MOID handler = ms.queryMBeans(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, rid)).getMOID(0);
        AxxMBTableMBean view = (AxxMBTableMBean) MBeanProxy.createInstance(table(ms.getAttribute(handler, "UNIView")), ms);
        MOID row = view.getRows()[0];
        MOID details = ((AttRef) ms.getAttribute(row, "Details")).getMoid();
        MOID byId = new MOID(null, details.getObjectId().getId(), rid);
        assertTrue(ms.queryMBeans(byId).contains(details));
        view.deleteRow(row);
        assertEquals(0, ms.queryMBeans(byId).size());
    }

    /** UNI 3.1 has no flow control point: that of UNI 3.12 is not its. */
    @Test
    public void encapsulationOfAUniIsNotThatOfAUniOfALongerIndex() throws Exception {
        MOID handler = ms.queryMBeans(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, rid)).getMOID(0);
        AxxEnum encapsulation = (AxxEnum) ms.invoke(handler, "resolveCurrentFCPEncapsulation",
            new Object[] {mo("es.UNI", "axxMefConfigUniEntry:3.1")}, new String[] {MOID.class.getName()});
        assertEquals("NAEnum", encapsulation.getConstraintId());
    }

    @Test
    public void g826CollectorReads15MinuteAnd24HourHistory() throws Exception {
        // G826ProbeService in the server asks the collector (interval 0: 15 min, 1: 24 h; history
        // 0: the current period, 1: the last one) for the regenerator section of port 1.1
        await(Boolean.TRUE, () -> Boolean.valueOf(NmServer.log().contains("G826 1/1 ")));
        String text = NmServer.log();
        assertTrue(text, text.contains("G826 0/0 NE_BBE=10"));
        assertTrue(text, text.contains("G826 0/1 NE_BBE=11"));
        assertTrue(text, text.contains("G826 1/1 NE_BBE=17"));
    }

    @Test
    public void featureFlagsFollowTheFeatureTable() throws Exception {
        // feature table: bridge licensed, router and OSI not; one spanning tree per device
        ms.invoke(root, "updateFeatures", new Object[0], new String[0]);
        assertTrue(ms.isEnabled(root, "bridge"));
        assertTrue(ms.isEnabled(root, "bridgeqos"));
        assertTrue(ms.isEnabled(root, "stpdevice"));
        assertTrue(!ms.isEnabled(root, "router"));
        assertTrue(!ms.isEnabled(root, "ipqos"));
        assertTrue(!ms.isEnabled(root, "osi"));
    }

    /** The port S.P of the class, as the server read it from the NE. */
    private static MOID port(String cls, String index) {
        for (Object o : ms.queryMBeans(new MOID("no.dravivio.im.AXXEDGE." + cls, null, rid))) {
            MOID m = (MOID) o;
            if (m.getObjectId().getId().endsWith(":" + index)) {
                return m;
            }
        }
        throw new AssertionError("no " + cls + " " + index);
    }

    /** The rows of PhysicalInventory.Software of the device or a slot. */
    private static MOID[] software(MOID owner) throws Exception {
        MOID inventory = ((AttRef) ms.getAttribute(owner, "PhysicalInventory")).getMoid();
        MOID table = ((AttRef) ms.getAttribute(inventory, "Software")).getMoid();
        return ((AxxMBTableMBean) MBeanProxy.createInstance(table, ms)).getRows();
    }

    /** The table MBean of a table attribute's value. */
    private static MOID table(Object value) {
        return value instanceof MOID ? (MOID) value : ((no.dravivio.mgt.TableRef) value).getMoid();
    }

    private static MOID mo(String cls, String oid) {
        return new MOID("no.dravivio.im.AXXEDGE." + cls, oid, rid);
    }

    /** The severity of the active alarm of the source, null if there is none. */
    private static String severity(FaultManagerMBean fm, String alarmId, MOID source) throws Exception {
        AxxIterator it = fm.getActiveAlarms(new NotExprFilter("AlarmId = '" + alarmId + "'"));
        String rc = null;
        try {
            while (it.hasNext()) {
                for (Object o : it.next_n(50)) {
                    AlarmNotification a = (AlarmNotification) o;
                    if (source.equals(a.getSource())) {
                        rc = a.getSeverity().toString();
                    }
                }
            }
        } finally {
            it.close();
        }
        return rc;
    }

    /** Has the stand-in NE send an alarm trap (specific 1 raise, 2 clear) of an MO of slot 1. */
    private static void trap(int specific, int moClass, int alarm, int port, int severity) throws IOException {
        NmServer.ne(neIp, "trap v1 " + TRAPS + " 6 " + specific + " axxEdgeTrapAlarmTrapNumber.0=" + (10 + specific)
            + " axxEdgeTrapAlarmMoClass.0=" + moClass + " axxEdgeTrapAlarmSlotNumber.0=1 axxEdgeTrapAlarmPortNumber.0=" + port
            + " axxEdgeTrapAlarmAlarmId.0=" + alarm + " axxEdgeTrapAlarmSeverity.0=" + severity
            + " axxEdgeTrapAlarmDescription.0=LOS");
    }

    /** Waits up to 30 s for the value. */
    private static void await(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object value = actual.call();
        while ((expected == null ? value != null : !expected.equals(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            value = actual.call();
        }
        assertEquals(expected, value);
    }

    /** The NE's value of the object, null if it has none. */
    private static String get(String oid) throws IOException {
        return Objects.toString(NmServer.neGet(neIp, oid), null);
    }

    @Test
    public void synchronizationSourceIsSavedWithTheSlotAndPortItHas() throws Exception {
        // as a form saves a T0 or T4 source: its own slot and port along with the value changed
        for (String[] t : new String[][] {{"T0", "8"}, {"T4", "9"}}) {
            Object table = ms.getAttribute(mo("device.Synchronization", "Synchronization.device"), t[0] + "SynchSources");
            MOID row = ((AxxMBTableMBean) MBeanProxy.createInstance(table(table), ms)).getRows()[0];
            AttributeList atts = new AttributeList();
            atts.add("Slot", ms.getAttribute(row, "Slot"));
            atts.add("Port", ms.getAttribute(row, "Port"));
            atts.add("HoldOffTime", 500);
            ms.setAttributes(row, atts);
            // axxEdgeDeviceSyncT0HoldOffTime, axxEdgeDeviceSyncT4HoldOffTime
            assertEquals("500", get("1.3.6.1.4.1.7546.1.4.1.2.1.10." + t[1] + ".1.7." + ms.getAttribute(row, t[0] + "Index")));
        }
    }

    @Test
    public void neTimeIsTheNesDateAndTimeToTheSecond() throws Exception {
        // RndDate 170908, RndTime 120000: 17 September 2008 12:00:00 UTC
        MOID time = mo("device.SystemTime", "SystemTime.Time.device");
        assertEquals(1221652800000L, ((java.util.Date) ms.getAttribute(time, "Time")).getTime());
    }

    @Test
    public void couplingFlagOfABandwidthProfileIsReadAlone() throws Exception {
        // profile 1 of the values file is colour-blind (ColourMode 1): its coupling flag reads NA
        MOID profile = mo("es.BandwidthProfile", "axxMefConfigBandwidthProfileEntry:1");
        assertEquals("NAEnum", ((AxxEnum) ms.getAttribute(profile, "CouplingFlag")).getConstraintId());
    }

    /**
     * A history probe of port 3.16, whose ifIndex the NE doesn't give, samples that port: its data
     * source (historyControlDataSource) is (3-1)*16+16, not port 16 of slot 2.
     */
    @Test
    public void historyProbeOfPort16SamplesThatPortOfItsSlot() throws Exception {
        MOID probe = historyProbe(new no.dravivio.im.common.IfIndex(3, 16, false));
        assertEquals("48", get("1.3.6.1.2.1.16.2.1.1.2." + probe.getObjectId().getId().split(":")[1]));
    }

    /** A history probe whose new interval the NE refuses (1-3600 s) is active again (status 1). */
    @Test
    public void historyProbeStaysActiveWhenTheNeRefusesItsInterval() throws Exception {
        MOID probe = historyProbe(new no.dravivio.im.common.IfIndex(3, 1, false));
        try {
            ms.setAttribute(probe, new Attribute("Interval", 4000));
            org.junit.Assert.fail("interval 4000 taken");
        } catch (Exception refused) {
            // the NE's wrongValue
        }
        assertEquals("1", get("1.3.6.1.2.1.16.2.1.1.7." + probe.getObjectId().getId().split(":")[1]));
    }

    /** A new history probe of the port, as the bandwidth monitor adds one. */
    private static MOID historyProbe(no.dravivio.im.common.IfIndex port) throws Exception {
        MOID rmon = ms.queryMBeans(new MOID(null, "rmon", rid)).getMOID(0);
        AxxMBTableMBean probes = (AxxMBTableMBean) MBeanProxy.createInstance(table(ms.getAttribute(rmon, "HistoryControl")), ms);
        AttributeList atts = new AttributeList();
        atts.add("DataSource", port);
        atts.add("Owner", "NMS");
        atts.add("Interval", 10);
        atts.add("BucketRequestedCount", 1);
        return probes.addRow(atts);
    }

    @Test
    public void wanCrossConnectOfTheNeIsReadByItsId() throws Exception {
        // the NE's WAN cross-connect of channel 1 of VC group 3.3 and the TU12 1.1.1.1.1.7.2
        MOID xc = mo("xc.WANXC", "<Tu12Vc12>axxEdgeSdhXcTu12Vc12WanEntry:3.3.1.1.1.1.1.1.1.1.1.1.7.2");
        AttributeList atts = (AttributeList) ms.invoke(mo("xc.XCFabric", "xcFabric"), "getAttributes",
            new Object[] {xc, null}, new String[] {MOID.class.getName(), String[].class.getName()});
        assertEquals(new SPCBKLM("1/1/1.1.1.7.2"), atts.getValue("B"));
        assertEquals("WAN 3.3 channel 1", atts.getValue("Description"));
    }

    /** The cached WAN cross-connects of a TU3 port are read again once the TU3 change count of the port moves. */
    @Test
    public void wanCrossConnectsOfATu3PortAreStampedByTheTu3ChangeCount() throws Exception {
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        counts.put("axxEdgeSdhXcChangeCountTu12Vc12.1.1", 5);
        counts.put("axxEdgeSdhXcChangeCountTu3Vc3.1.1", 7);
        WanXcLoader.CounterFactory stamps = WanXcLoader.createLoader(2).new CounterFactory();
        stamps.setAdapter((SnmpAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SnmpAdapter.class},
            (proxy, method, args) -> counts.get(args[0])));
        ValidityStamp cached = stamps.createStamp("1.1");
        counts.put("axxEdgeSdhXcChangeCountTu3Vc3.1.1", 8); // a TU3 WAN cross-connect of port 1.1 made
        assertFalse(cached.equals(stamps.createStamp("1.1")));
    }

    @Test
    public void alarmSuppressionSetWithoutAReadKeepsTheOtherFilterBitsOnTheNe() throws Exception {
        // axxEdgeAlarm: the filters are characters "0".."?" (bits 0-3); a row is found by its index as a port is
        String alarm = "1.3.6.1.4.1.7546.1.4.1.2.11";
        AxxEnum suppressed = new AxxEnum(1, "AlarmFilter");
        ms.setAttribute(port("device.AlarmReportingVc", "1.1.1.1.1.1.2"), new Attribute("SsfAlarms", suppressed));
        assertEquals("6", get(alarm + ".7.1.4.1.1.1.1.1.1.2")); // "2" (DEG) and SSF
        ms.setAttribute(port("device.AlarmReportingTuAu", "1.1.1.1.1.1.1"), new Attribute("AisAlarms", suppressed));
        assertEquals("1", get(alarm + ".8.1.4.1.1.1.1.1.1.1"));
        ms.setAttribute(port("device.AlarmReportingE1", "2.2"), new Attribute("RaiAlarms", suppressed));
        assertEquals("2", get(alarm + ".9.1.3.2.2"));
        ms.setAttribute(port("device.AlarmReportingAux", "1"), new Attribute("AisAlarms", suppressed));
        assertEquals("1", get(alarm + ".10.1.2.1"));
    }
}
