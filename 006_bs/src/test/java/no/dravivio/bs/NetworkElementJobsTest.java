package no.dravivio.bs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.Message;
import com.normevan.snmp.OctetString;
import com.normevan.snmp.PDU;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.appl.cdbeditor.ConfigEditor;
import no.dravivio.client.appl.cdbeditor.ConfigEditorApplicationContext;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.im.common.wfm.WFFactoryMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the software download, of the Ethernet service workflow (UNI, service) and of the MCN
 * workflow, run against the NMServer profile of res/config started in a process
 * of its own (from a copy of res/config and res/mibs in a temporary folder) with a stand-in AXXEDGE
 * (res/config/sim/127.0.0.2.sim and AXXEDGE.transfers, at a free address of 127.0.0.41-49) loaded by the server. The ports of the
 * copy (RMI registry, TFTP, SSH daemon, traps) are free ports of this machine, so that no other
 * server here takes them. This test logs in as a client does and uses the SWDownload MBean and the workflow
 * factory of its session.
 */
public class NetworkElementJobsTest {
    /** A loopback address of 127.0.0.41-49 whose SNMP port is free, so that no other stand-in NE here has it. */
    private static final String NE_IP = freeNeAddress();
    private static final MOID NE = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", new RID(NE_IP));
    private static final byte[] IMAGE = new byte[1300];

    private static String port;
    private static File root;
    private static File library;
    private static Process server;
    private static Process ne;
    private static SWDownloadMBean swdl;
    private static WFFactoryMBean workflows;
    private static ManagementServer admin;
    private static final List<SoftwareEntry> reported = new ArrayList<SoftwareEntry>();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("swdlserver").toFile();
        File config = new File(root, "res/config");
        copy(new File("../res/config").getCanonicalFile().toPath(), config.toPath());
        copy(new File("../res/mibs").getCanonicalFile().toPath(), new File(root, "res/mibs").toPath());
        port = String.valueOf(freePort(false));
        String tftpPort = String.valueOf(freePort(true));
        edit(new File(config, "FileTransfer.xml"), "port=\"69\"", "port=\"" + tftpPort + "\"");
        edit(new File(config, "FileTransfer.xml"), "127.0.0.1:13179", "127.0.0.1:" + freePort(false));
        edit(new File(config, "services.xml"), "name=\"SNMP.trapPort\" value=\"162\"", "name=\"SNMP.trapPort\" value=\"" + freePort(true) + "\"");
        Files.write(new File(config, "NMServer.swdltest.services.xml").toPath(), ("<applications><profile name=\"NMServer\">"
            + "<service name=\"NeLoaderProbe\" class=\"no.dravivio.il.uma.NeLoaderProbeService\" depends=\"Bootstrap, SnmpFactory\">"
            + "<property name=\"nes\" value=\"" + NE_IP + "\"/></service></profile></applications>").getBytes("UTF-8"));
        new File(root, "bin").mkdirs();
        new File(root, "ne-files").mkdirs();
        // the software library: the product storage folder of the server's user
        library = new File(root, "home/NMServer");
        for (int i = 0; i < IMAGE.length; i++) {
            IMAGE[i] = (byte) i;
        }
        write(new File(library, "NR/AXXEDGE_R3A.bin"), IMAGE);
        write(new File(library, "NR/OMS846_R1A.bin"), IMAGE);
        write(new File(library, "CFG/site0.AXXEDGE_1.cdb"), new byte[] {1});

        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ne = new ProcessBuilder(java, "-Dne.tftp.port=" + tftpPort, "-Dne.files=" + new File(root, "ne-files"), "-cp", cp,
            "no.dravivio.stubs.ne.StandInNE", "AXXEDGE", "../res/config/sim/127.0.0.2.sim", NE_IP + ":161")
            .directory(new File(root, "bin")).redirectErrorStream(true).redirectOutput(new File(root, "ne.log")).start();
        File log = new File(root, "server.log");
        server = new ProcessBuilder(java, "-cp", cp, "-Duser.home=" + new File(root, "home"), "-Djava.rmi.server.hostname=127.0.0.1",
            "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
            "no.dravivio.common.as.ApplicationRunner", "NMServer", "-RMIRegistry.port", port)
            .directory(new File(root, "bin")).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 180000;
        while (!read(log).contains("NE " + NE_IP + " loaded")) {
            assertTrue("server ended, see " + log, server.isAlive());
            assertTrue("NE not loaded, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
        admin = NmServer.connect(port);
        swdl = (SWDownloadMBean) MBeanProxy.createInstance(
            admin.queryMBeans(new MOID(SWDownload.class.getName(), null, (RID) null)).getMOID(0), admin);
        swdl.addStatusListener(NE, new Recorder());
        workflows = (WFFactoryMBean) MBeanProxy.createInstance(
            admin.queryMBeans(new MOID(null, "WorkflowFactory", (RID) null)).getMOID(0), admin);
    }

    @AfterClass
    public static void stop() throws Exception {
        NmServer.stop();
        for (Process p : new Process[] {server, ne}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
    }

    @Test
    public void libraryOffersTheFilesOfTheNeType() {
        DownloadModuleId device = module(0);
        DownloadModuleId configuration = module(5);
        assertEquals("Device", device.getName());
        assertEquals("Configuration", configuration.getName());
        assertEquals("[NR/AXXEDGE_R3A.bin]", locations(swdl.getSoftwareEntries(device, 1)).toString());
        assertTrue(locations(swdl.getSoftwareEntries(configuration, 1)).contains("CFG/site0.AXXEDGE_1.cdb"));
    }

    @Test
    public void downloadIsFetchedByTheNeAndReported() throws Exception {
        DownloadModuleId device = module(0);
        SoftwareEntry image = entry(swdl.getSoftwareEntries(device, 1), "NR/AXXEDGE_R3A.bin");
        assertTrue(swdl.startDownload(device, image, null, false));
        File fetched = new File(root, "ne-files/AXXEDGE_R3A.bin");
        awaitReport(device, 7);
        assertArrayEquals(IMAGE, Files.readAllBytes(fetched.toPath()));
    }

    @Test
    public void restartOfTheDeviceIsReportedStarted() {
        assertTrue(swdl.restart(module(0)));
    }

    @Test
    public void configBackupLandsInTheLibrary() throws Exception {
        DownloadModuleId configuration = module(5);
        DownloadDataSet ds = new DownloadDataSet();
        ds.put("Filename", "site1");
        assertTrue(swdl.startUpload(configuration, null, ds));
        awaitReport(configuration, 7);
        // the NE's configuration, read as the configuration editor reads a .cdb
        TestProfile.client("NetworkElementJobsTest");
        ConfigEditorApplicationContext editor = new ConfigEditorApplicationContext();
        editor.initialize();
        List<String> values = new ArrayList<String>();
        for (byte[] record : ((ConfigEditor) editor.instantiateApplication()).createPDUs(new File(library, "CFG/site1.AXXEDGE_1.cdb").getPath())) {
            Message msg = new Message();
            msg.setData(record, record.length);
            values.add(((PDU) msg.decode(new Integer32(0), new OctetString())).getVariableBindingList()[0].toString());
        }
        assertTrue(values.toString(), values.contains("1.3.6.1.2.1.1.5.0 = edge-1"));
    }

    @Test
    public void uniIsBuiltValidatedAndMade() throws Exception {
        WFEngine esc = workflows.createWorkflowEngine("ESC");
        esc.set(WFEngine.ATT_NE, NE);
        esc.set("UniName", "uni-1");
        AxxAttributeListEnum port = (AxxAttributeListEnum) esc.get("UniPort");
        // the first free port (after the "select port" entry)
        port.setValue(port.getConstraint().getAxxValueSet()[1].getValue());
        esc.set("UniPort", port);
        esc.set("UniUntaggedVlan", Integer.valueOf(5000));
        assertEquals(Activity.STATE_ENABLED, esc.getActivity("CREATE_UNI1").getState());
        esc.set("UniUntaggedVlan", Integer.valueOf(100));
        assertEquals(Activity.STATE_OK, esc.getActivity("CREATE_UNI1").getState());

        assertTrue(esc.commit(new MultiStatusFeedbackDrain()));
        WFEngine next = workflows.createWorkflowEngine("ESC");
        next.set(WFEngine.ATT_NE, NE);
        assertTrue(Arrays.asList((String[]) next.get("USED_UNI_NAMES")).contains("uni-1"));
    }

    @Test
    public void serviceIsBuiltAndCommitted() throws Exception {
        WFEngine es = workflows.createWorkflowEngine("ESC");
        es.set(WFEngine.ATT_NE, NE);
        AxxEnum task = (AxxEnum) es.get("SelectedTask");
        task.setValue(2);
        es.set("SelectedTask", task);
        assertNotNull("no bandwidth profiles per CoS", es.get("EsUNI_BWP_COS"));
        assertEquals(Activity.STATE_ENABLED, es.getActivity("CREATE_ES_BASIC").getState());
        assertEquals(Activity.STATE_DISABLED, es.getActivity("CREATE_ES_UNI1").getState());
        es.set("EsName", "evc-1");
        assertEquals(Activity.STATE_OK, es.getActivity("CREATE_ES_BASIC").getState());
        assertEquals(Activity.STATE_ENABLED, es.getActivity("CREATE_ES_UNI1").getState());

        AxxEnum type = (AxxEnum) es.get("EsType");
        type.setValue(2);
        es.set("EsType", type);
        // the NE's UNI GE 3.2 (the one that takes EVCs), with an ingress bandwidth profile
        es.setCurrentActivity("CREATE_ES_BWP");
        AttributeList uni = new AttributeList();
        uni.add("Id", es.addRow("EsSelectedUnis", new AttributeList()));
        uni.add("EncapsulationLabel", new AxxInteger(100));
        uni.add("IngressBandwidthProfile", new AxxStringEnum("5", "INGRESS_BANDWIDTH_PROFILE_INSTANCES"));
        es.set("EsSelectedUnis", uni);
        assertEquals("CIR over the port's rate", Activity.STATE_ERROR, es.getActivity("CREATE_ES_BWP").getState());
        uni.set("IngressBandwidthProfile", new AxxStringEnum("4", "INGRESS_BANDWIDTH_PROFILE_INSTANCES"));
        es.set("EsSelectedUnis", uni);
        assertEquals(Activity.STATE_OK, es.getActivity("CREATE_ES_BWP").getState());
        assertTrue(es.commit(new MultiStatusFeedbackDrain()));

        // the NE's first service: its EVC has the name, its UNI its flow control point and profile
        RID rid = NE.getResourceId();
        MOID service = new MOID("no.dravivio.im.AXXEDGE.es.EthernetService", "axxMefConfigServiceEntry:1", rid);
        MOID uniList = ((TableRef) admin.getAttribute(service, "UniList")).getMoid();
        assertEquals(1, ((AxxMBTableMBean) MBeanProxy.createInstance(uniList, admin)).getRows().length);
        MOID evc = admin.create(new MOID("no.dravivio.im.AXXEDGE.es.EVC", "evc:1", rid), null, null);
        assertEquals("evc-1", admin.getAttribute(evc, "EvcName"));
        MOID fcp = new MOID("no.dravivio.im.AXXEDGE.es.FlowControlPoint", "axxMefConfigFcpEntry:3.2.1", rid);
        assertEquals(Integer.valueOf(100), admin.getAttribute(fcp, "EncapsulationLabel"));
        MOID uniMoid = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "axxMefConfigUniEntry:3.2", rid);
        assertEquals("4", String.valueOf(admin.getAttribute(uniMoid, "IngressUniBandwidthProfile")));
    }

    @Test
    public void mcnSettingsAreBuiltValidatedAndCommitted() throws Exception {
        WFEngine mcn = workflows.createWorkflowEngine("MCN");
        // the NE's release (feature axxedge_2_0) picks the model AXXEDGE_2_0
        mcn.set(WFEngine.ATT_NE, NE);
        assertEquals(1, ((AxxEnum) mcn.get("RIP")).value());
        AxxEnum mode = (AxxEnum) mcn.get("MGTPORT");
        assertEquals(2, mode.value());
        mode.setValue(9);
        mcn.set("MGTPORT", mode);
        assertEquals(Activity.STATE_OK, mcn.getActivity("MANAGEMENT_PORT").getState());
        assertFalse("a mode the NE has not", mcn.commit(new MultiStatusFeedbackDrain()));
        mode.setValue(1);
        mcn.set("MGTPORT", mode);
        assertTrue(mcn.commit(new MultiStatusFeedbackDrain()));

        WFEngine next = workflows.createWorkflowEngine("MCN");
        next.set(WFEngine.ATT_NE, NE);
        assertEquals(1, ((AxxEnum) next.get("MGTPORT")).value());
    }

    private static DownloadModuleId module(int type) {
        for (Object o : swdl.getDownloadModuleIds(NE)) {
            DownloadModuleId id = (DownloadModuleId) o;
            if (id.getType() == type) {
                return id;
            }
        }
        throw new AssertionError("no module of type " + type + " in " + swdl.getDownloadModuleIds(NE));
    }

    private static List<String> locations(List entries) {
        List<String> rc = new ArrayList<String>();
        for (Object o : entries) {
            SoftwareEntry e = (SoftwareEntry) o;
            if (e.isFile()) {
                rc.add(e.getLocation());
            }
        }
        return rc;
    }

    private static SoftwareEntry entry(List entries, String location) {
        for (Object o : entries) {
            if (location.equals(((SoftwareEntry) o).getLocation())) {
                return (SoftwareEntry) o;
            }
        }
        throw new AssertionError(location + " not in " + entries);
    }

    /** Waits until the listener was told the status of an operation of the module. */
    private static void awaitReport(DownloadModuleId module, int status) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            synchronized (reported) {
                for (SoftwareEntry e : reported) {
                    if (module.equals(e.getModuleId()) && e.getStatusInt() == status) {
                        return;
                    }
                    assertTrue("failed: " + e.getAdditionalStatusInfo(), !module.equals(e.getModuleId()) || e.getStatusInt() != 2);
                }
                assertTrue("no status " + status + " of " + module + " in " + reported, System.currentTimeMillis() < end);
            }
            Thread.sleep(250);
        }
    }

    /** The status listener of the test (a remote object of the session). */
    static class Recorder implements IStatusFeedback {
        public void setStatusText(String text) {
        }

        public void setStatusText(String text, int mode) {
        }

        public void setStatusProgress(int progress) {
        }

        public void setStatus(Object id, Object statusValue) {
            if (statusValue instanceof SoftwareEntry) {
                synchronized (reported) {
                    reported.add((SoftwareEntry) statusValue);
                }
            }
        }
    }

    private static String freeNeAddress() {
        for (int i = 41; i <= 49; i++) {
            String ip = "127.0.0." + i;
            try (DatagramSocket s = new DatagramSocket(161, InetAddress.getByName(ip))) {
                return ip;
            } catch (IOException taken) {
                // try the next one
            }
        }
        throw new IllegalStateException("no free loopback address 127.0.0.41-49 for the NE");
    }

    /** @return a port of this machine that is free now (UDP or TCP) */
    private static int freePort(boolean udp) throws IOException {
        if (udp) {
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                return s.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void edit(File file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(from + " not in " + file, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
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

    /**
     * The download of a .def file of a zip archive in the library extracts every entry of the
     * archive into the library, the files under a folder entry too.
     */
    @Test
    public void downloadOfADefFileExtractsTheFoldersOfItsArchive() throws Exception {
        File zip = new File(library, "NR/AXXEDGE_R3B.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("R3B/"));
            out.putNextEntry(new ZipEntry("R3B/AXXEDGE_R3B.bin"));
            out.write(IMAGE);
            out.putNextEntry(new ZipEntry("AXXEDGE_R3B.def"));
            out.write(new byte[] {1});
        }
        try {
            DownloadModuleId device = module(0);
            SoftwareEntry def = entry(swdl.getSoftwareEntries(device, 1), "NR/AXXEDGE_R3B.zip|AXXEDGE_R3B.def");
            assertTrue(swdl.startDownload(device, def, null, false));
            File fetched = new File(root, "ne-files/AXXEDGE_R3B.def");
            long end = System.currentTimeMillis() + 60000;
            while (!fetched.exists() && System.currentTimeMillis() < end) {
                Thread.sleep(250);
            }
            assertArrayEquals(IMAGE, Files.readAllBytes(new File(library, "R3B/AXXEDGE_R3B.bin").toPath()));
        } finally {
            zip.delete();
        }
    }
}
