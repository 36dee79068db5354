package no.dravivio.im.AXXEDGE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Policy;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProxy;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.security.CallbackObjectImpl;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;
import no.dravivio.mgt.server.IClientMgtService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The jobs of the AXXEDGE model, run against the NMServer profile of res/config started in a
 * process of its own (from a copy of res/config and res/mibs in a temporary folder) with a
 * stand-in AXXEDGE (res/config/sim/127.0.0.2.sim) on a free loopback address, loaded by the
 * server. The test logs in as a client does and checks what reaches the NE with SNMP gets of its
 * own. Ports and their values are those of the values file: SDH ports 1.1, 1.2, E1 ports
 * 2.1-2.8, LANX ports 3.1, 3.2, slot 4 empty, one active alarm (LOS on SDH port 1.2).
 */
public class AxxEdgeJobsTest {
    private static final String SIM = "../res/config/sim/127.0.0.2.sim";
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
    private static File rootDir;
    private static Process server;
    private static Process ne;
    private static Policy policy;
    private static ManagementServer ms;
    private static File log;

    @BeforeClass
    public static void start() throws Exception {
        neIp = freeLoopbackAddress();
        rid = new RID(neIp);
        root = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", rid);
        int trapPort = freeUdpPort();
        String rmiPort = String.valueOf(freeTcpPort());
        rootDir = Files.createTempDirectory("axxedgeserver").toFile();
        File config = new File(rootDir, "res/config");
        copy(new File("../res/config").getCanonicalFile().toPath(), config.toPath());
        copy(new File("../res/mibs").getCanonicalFile().toPath(), new File(rootDir, "res/mibs").toPath());
        edit(new File(config, "services.xml"), "name=\"SNMP.trapPort\" value=\"162\"", "name=\"SNMP.trapPort\" value=\"" + trapPort + "\"");
        edit(new File(config, "FileTransfer.xml"), "port=\"69\"", "port=\"" + freeUdpPort() + "\"");
        edit(new File(config, "FileTransfer.xml"), "127.0.0.1:13179", "127.0.0.1:" + freeTcpPort());
        Files.write(new File(config, "NMServer.axxedgetest.services.xml").toPath(), ("<applications><profile name=\"NMServer\">"
            + "<service name=\"NeLoaderProbe\" class=\"no.dravivio.il.uma.NeLoaderProbeService\" depends=\"Bootstrap, SnmpFactory\">"
            + "<property name=\"nes\" value=\"" + neIp + "\"/></service>"
            + "<service name=\"G826Probe\" class=\"" + G826ProbeService.class.getName() + "\" depends=\"NeLoaderProbe\">"
            + "<property name=\"ne\" value=\"" + neIp + "\"/><property name=\"queries\" value=\"0/0, 0/1, 1/1\"/></service>"
            + "</profile></applications>").getBytes("UTF-8"));
        new File(rootDir, "bin").mkdirs();
        new File(rootDir, "home").mkdirs();

        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ne = new ProcessBuilder(java, "-cp", cp, "no.dravivio.stubs.ne.StandInNE", "AXXEDGE", SIM, neIp + ":161", "127.0.0.1",
            String.valueOf(trapPort)).directory(new File(rootDir, "bin")).redirectErrorStream(true)
            .redirectOutput(new File(rootDir, "ne.log")).start();
        log = new File(rootDir, "server.log");
        server = new ProcessBuilder(java, "-cp", cp, "-Duser.home=" + new File(rootDir, "home"), "-Djava.rmi.server.hostname=127.0.0.1",
            "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
            "no.dravivio.common.as.ApplicationRunner", "NMServer", "-RMIRegistry.port", rmiPort)
            .directory(new File(rootDir, "bin")).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 180000;
        while (!read(log).contains("NE " + neIp + " loaded")) {
            assertTrue("server ended, see " + log, server.isAlive());
            assertTrue("NE not loaded, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
        assertTrue("NE not loaded, see " + log, read(log).contains("NE " + neIp + " loaded: MOID"));
        policy = Policy.getPolicy();
        ServiceStarter.create(null, "NMClient");
        ms = login("admin", "admin", rmiPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        // the login made its user the subject of this process: the tests after this run without
        SubjectUtil.setGlobalSubject(null);
        if (policy != null) {
            Policy.setPolicy(policy);
        }
        for (Process p : new Process[] {server, ne}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        if (rootDir != null) {
            try (Stream<Path> paths = Files.walk(rootDir.toPath())) {
                paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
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
        assertEquals(0, ((AxxEnum) ms.getAttribute(slot4, "ExpectedModule")).value());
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
        assertNoRow(get(XC_TU12_ROW_STATUS + "." + idx));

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
        assertNoRow(get(VLAN_ID + ".100001"));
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
        assertEquals(new MOID("no.dravivio.im.AXXEDGE.es.BandwidthProfile", "axxMefConfigBandwidthProfileEntry:1", rid), profile);
        assertEquals("bwp-1", get(MEF_BWP_NAME + ".1"));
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

    @Test
    public void g826CollectorReads15MinuteAnd24HourHistory() throws Exception {
        // G826ProbeService in the server asks the collector (interval 0: 15 min, 1: 24 h; history
        // 0: the current period, 1: the last one) for the regenerator section of port 1.1
        await(Boolean.TRUE, () -> Boolean.valueOf(read(log).contains("G826 1/1 ")));
        String text = read(log);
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
        OutputStream in = ne.getOutputStream();
        in.write(("trap v1 " + TRAPS + " 6 " + specific + " axxEdgeTrapAlarmTrapNumber.0=" + (10 + specific)
            + " axxEdgeTrapAlarmMoClass.0=" + moClass + " axxEdgeTrapAlarmSlotNumber.0=1 axxEdgeTrapAlarmPortNumber.0=" + port
            + " axxEdgeTrapAlarmAlarmId.0=" + alarm + " axxEdgeTrapAlarmSeverity.0=" + severity
            + " axxEdgeTrapAlarmDescription.0=LOS\n").getBytes("UTF-8"));
        in.flush();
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

    private static void assertNoRow(String value) {
        assertTrue(value, value.startsWith("noSuch"));
    }

    /** The NE's value of the object (SNMP v2c get), or the kind of its absence. */
    private static String get(String oid) throws IOException {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            CommunityTarget target = new CommunityTarget(new UdpAddress(neIp + "/161"), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(3000);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(oid)));
            ResponseEvent r = snmp.send(pdu, target);
            assertNotNull("no answer from the NE", r.getResponse());
            return r.getResponse().get(0).getVariable().toString();
        } finally {
            snmp.close();
        }
    }

    private static String freeLoopbackAddress() throws IOException {
        for (int i = 16; i < 250; i++) {
            String ip = "127.0.0." + i;
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 161))) {
                return ip;
            } catch (IOException busy) {
                // taken, try the next one
            }
        }
        throw new IOException("no free loopback address for port 161");
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static int freeTcpPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static ManagementServer login(final String user, final String password, final String port) throws Exception {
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
                        n.setName("server".equals(n.getPrompt()) ? "127.0.0.1:" + port : user);
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    }
                }
            }
        };
        new LoginContext("NMClient", handler).login();
        ManagementServer rc = (ManagementServer) ((ConnectorFactory) sl.lookup("ConnectorFactory", false)).lookup("ManagementServer");
        assertNotNull(rc);
        return rc;
    }

    private static void edit(File file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(from + " not in " + file, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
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
