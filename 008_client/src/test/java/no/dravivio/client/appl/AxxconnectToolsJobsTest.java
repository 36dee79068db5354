package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.commissioning.CommissioningWizard;
import no.dravivio.client.appl.mcn.MCNWizard;
import no.dravivio.client.appl.mcn.pages.inband.IPInbandTableModel;
import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.client.appl.pm.PMConfig;
import no.dravivio.client.appl.xc.WANPanel;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.newxc.XcFreeList;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MOID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NE tools of the craft desktop on an AXXCONNECT (a stand-in serving
 * res/config/sim/127.0.0.3.sim), each through the AXXCONNECT's own classes: its commissioning
 * model, its MCN management classes, its software download module, its G.826 collector.
 */
public class AxxconnectToolsJobsTest {

    private static final String IP = "127.0.0.63";
    private static final MOID ROOT = MOID.createMOID("MOID[no.dravivio.im.AXXCONNECT.AXXCONNECT,eqroot," + IP + "]");
    /** The objects of the AXXCONNECT MIB (axxConnectObjects). */
    private static final String OBJECTS = "1.3.6.1.4.1.7546.1.8.1.2.";

    @BeforeClass
    public static void startDesktop() throws Exception {
        // the databases of this JVM (the PM data of this NE) apart from the other tests' (the PM
        // viewer offers the NEs with stored data)
        System.setProperty("derby.system.home", java.nio.file.Files.createTempDirectory("axxconnect-derby").toString());
        CraftDesktop.start("AXXCONNECT", "../res/config/sim/127.0.0.3.sim", IP, "-Dne.uma.port=17476",
            "-Dne.uma.connection.port=17423");
    }

    /**
     * Commissioning wizard: walked page by page, its module page gives the native slots the main
     * board of the device hardware (the AXXCONNECT model's row of type 5); the workstation's time
     * and a T4 source added on the synchronization page reach the NE with the commit.
     */
    @Test
    public void commissioningWizardSetsTheClockAndAddsASynchronizationSource() throws Exception {
        final CommissioningWizard w = commissioningAtTheWorkstationsTime();
        final WorkflowWizardModel m = w.getModel();
        assertEquals("Main board 2xSTM-1/16xE1", String.valueOf(w.getEngine().get("AggregateInterfaces", "SLOTHWNAME")));
        CraftDesktop.await("the synchronization page", 60, () -> NeToolsJobsTest.pageOf(m).equals("SYNCHRONIZATION") || NeToolsJobsTest.next(w));
        final List<AxxFormTable> tables = new ArrayList<AxxFormTable>();
        for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
            if (c instanceof AxxFormTable) {
                tables.add((AxxFormTable) c);
            }
        }
        final AxxFormTable t4 = tables.get(1);
        CraftDesktop.await("the NE's T4 source", 30, () -> t4.getTable().getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> {
            int row = NeToolsJobsTest.clickRowButton(t4, "Add Row");
            AxxTableModel rows = (AxxTableModel) t4.getTable().getModel();
            rows.setValueAt(new AxxInteger(1, "no.dravivio.im.AXXEDGE.device.Synchronization:Slot"), "Slot", row);
            rows.setValueAt(new AxxInteger(2, "no.dravivio.im.AXXEDGE.device.Synchronization:Port"), "Port", row);
        });
        NeToolsJobsTest.commit(w);
        // axxConnectDeviceSyncT4PortNumber.2: the source made with the next free index
        assertEquals("2", String.valueOf(NmServer.neGet(IP, OBJECTS + "1.10.9.1.3.2")));
        // axxConnectDeviceTimeRndDate.0: today (UTC), as the AXXCONNECT's clock writes it
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(day.format(new Date()), String.valueOf(NmServer.neGet(IP, OBJECTS + "1.7.1.0")));
        w.dispose();
    }

    /**
     * MCN wizard: its layer 1 in-band page lists the in-band channels of the FE mapper's WAN ports
     * (the AXXCONNECT's in-band table and class: 192 kbit/s only); a management port mask and a
     * DCC-M channel set to IP over DCC on its pages are so on the NE after the commit.
     */
    @Test
    public void mcnWizardListsTheMappersInbandChannelsAndCommitsAMaskAndADccChannel() throws Exception {
        final MCNWizard w = (MCNWizard) CraftDesktop.open("MCNWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the management port page", 60, () -> NeToolsJobsTest.pageOf(m).equals("MANAGEMENT_PORT") || NeToolsJobsTest.next(w));
        final WorkflowTextfield mask = NeToolsJobsTest.addressField(m, "MGTIPTABLE.SUBNETMASK");
        CraftDesktop.await("the NE's mask", 30, () -> "255.255.255.0".equals(mask.getText()));
        SwingUtilities.invokeAndWait(() -> {
            mask.setText("255.255.0.0");
            mask.commit();
        });
        CraftDesktop.await("the DCC page", 60, () -> NeToolsJobsTest.pageOf(m).equals("DCC_CHANNELS") || NeToolsJobsTest.next(w));
        final AxxTableModel dcc = (AxxTableModel) NeToolsJobsTest.onPage(w, JTable.class).getModel();
        CraftDesktop.await("the NE's DCC channels", 30, () -> dcc.getRowCount() == 4);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("DCCM 1.1", String.valueOf(dcc.getRow(1).get("Description")));
            AxxEnum mode = (AxxEnum) dcc.getRow(1).get("Mode");
            dcc.setValueAt(new AxxEnum(2, mode.getConstraint()), "Mode", 1);
        });
        CraftDesktop.await("the layer 1 in-band page", 60, () -> NeToolsJobsTest.pageOf(m).equals("IP_INBAND_EXTENDED") || NeToolsJobsTest.next(w));
        final AxxTableModel[] layer1 = new AxxTableModel[1];
        CraftDesktop.await("the mapper's in-band channels", 30, () -> {
            for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof JTable && ((JTable) c).getModel() instanceof IPInbandTableModel) {
                    layer1[0] = (AxxTableModel) ((JTable) c).getModel();
                }
            }
            return layer1[0] != null && layer1[0].getRowCount() == 2;
        });
        assertEquals("In-band 192 kbit/s", String.valueOf(layer1[0].getRow(0).get("Mode")));
        NeToolsJobsTest.commit(w);
        // axxConnectDcnIpAddressSubnetMask.10.0.0.1
        assertEquals("255.255.0.0", String.valueOf(NmServer.neGet(IP, OBJECTS + "8.4.1.3.10.0.0.1")));
        // axxConnectDcnDccChannelModeDccChannelMode.1.1.2: ipOverDcc(2)
        assertEquals("2", String.valueOf(NmServer.neGet(IP, OBJECTS + "8.2.1.4.1.1.2")));
        w.dispose();
    }

    /**
     * Software download: the NE's time is its clock's (not the epoch), the system controller shows its two banks,
     * and the configuration uploaded from the Configuration destination is a file of the
     * AXXCONNECT in the TFTP server's configuration folder that holds the NE's values.
     */
    @Test
    public void softwareDownloadShowsTheBanksAndUploadsTheConfiguration() throws Exception {
        final SoftwareDownload w = (SoftwareDownload) CraftDesktop.open("SoftwareDownload", "views:single");
        final JList destinations = CraftDesktop.find(w.getDestinationPanel(), JList.class);
        awaitTheNesTime(w);
        final JTable modules = CraftDesktop.find(w.getNeModuleUI(), JTable.class);
        CraftDesktop.await("the system controller's banks", 30, () -> select(destinations, "System Controller") && modules.getRowCount() == 2);
        CraftDesktop.await("the configuration", 30, () -> select(destinations, "Configuration") && modules.getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> {
            modules.setRowSelectionInterval(0, 0);
            for (Component c : NeToolsJobsTest.all(w.getNeModuleUI())) {
                if (c instanceof JButton && "Upload".equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
        File uploaded = awaitTheConfigurationUploaded("AXXCONNECT");
        // a record of each of the NE's values: its name (sysName.0) among them
        String name = String.valueOf(NmServer.neGet(IP, "1.3.6.1.2.1.1.5.0"));
        assertTrue(name, new String(Files.readAllBytes(uploaded.toPath()), "ISO-8859-1").contains(name));
        w.dispose();
    }

    /**
     * A G.826 monitor of the NE set up in the PM configuration (a new row, the NE taken from the
     * source tree, saved): the PM manager stores the counts the AXXCONNECT's collector reads, those
     * of the RS and MS of the aggregate module's STM-1 ports 1.1 and 1.2, the VC4s of their AUG-1s
     * structured to TUG-3s, and the E1 module's ports 1-16 and their VC12s (38 rows).
     */
    @Test
    public void g826MonitorStoresTheCountsOfTheNesPorts() throws Exception {
        ToolApplicationsJobsTest.g826MonitorStores(ROOT, 38);
    }

    /**
     * A bandwidth monitor on a layer 2 LANX port of the mapper in slot 4, set up in the PM
     * configuration (type Bandwidth, 10 s, the port taken from the source tree): Save sets up the
     * port's RMON probe through the AXXCONNECT's history probe strategy and the PM manager stores
     * the port's utilisation, read with its settings (the AXXCONNECT's LANXSettings).
     */
    @Test
    public void bandwidthMonitorOnTheMappersLanxPortStoresItsUtilisation() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final int stored = ToolApplicationsJobsTest.storedRows(ROOT, PMManagerMBean.DATASET_BW, "");
        PMConfig pm = ToolApplicationsJobsTest.pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        ToolApplicationsJobsTest.bandwidthMonitorOf(pm, table, kept, ROOT, "no.dravivio.im.AXXCONNECT.slot.Slot", "4.1");
        ToolApplicationsJobsTest.saveWithTheSource(pm, "the port", monitors, kept);
        CraftDesktop.await("the port's utilisation collected", 60,
            () -> ToolApplicationsJobsTest.storedRows(ROOT, PMManagerMBean.DATASET_BW, "") > stored);
        ToolApplicationsJobsTest.deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * Cross Connections, Ethernet over SDH, on the layer 1 LANX port 3.1 (its VC group 3.5): the page lists the
     * group's 50 VC12 channels; a free TU12 added to the first (Add, Commit) is the NE's row of the channel and the
     * TU12 (the AXXCONNECT's WAN cross-connect table), both used and the TU12 no longer free; deleted (Delete, Commit)
     * the row is gone and both are free again. A channel's row committed without B makes no row on the NE.
     */
    @Test
    public void ethernetOverSdhCrossConnectIsMadeAndDeletedOnTheNe() throws Exception {
        // axxConnectSdhXcTu12Vc12WanRowStatus of channel 3.5.1.1.1.1.1 and TU12 1.1.1.1.1.1.2,
        // axxConnectSdhLayerTu12PortSourceXcUsage, axxConnectWanVc12SourceXcUsage
        final ContentWindow w = wanCrossConnectMadeAndDeleted(IP, 50, "3/5/1.1.1.1.1", "1/1/1.1.1.1.2", OBJECTS + "3.5.8.1.13.3.5.1.1.1.1.1.1.1.1.1.1.1.2",
            OBJECTS + "3.3.1.4.1.1.1.1.1.1.2", OBJECTS + "6.8.1.7.3.5.1.1.1.1.1");
        final ApplicationContext ctx = w.getApplicationContext();
        final XcTableModel channels = (XcTableModel) ((WANPanel) w.getContentPanel().getPanel()).getTable().getModel();

        // a channel's row without B: refused, no row on the NE
        SwingUtilities.invokeAndWait(() -> channels.setValueAt("no B", "Description", 1));
        NeToolsJobsTest.xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the refusal shown", 30, () -> CraftDesktop.closeMessage() != null);
        assertNull(NmServer.neGet(IP, OBJECTS + "3.5.8.1.13.3.5.1.1.1.1.2.0.0.0.0.0.0.0"));
        // the refused edit stays pending, to be completed and committed again
        CraftDesktop.await("the refused edit pending", 30, () -> channels.hasEditedRows());
        w.dispose();
    }

    /**
     * Cross Connections, Ethernet over SDH, on the NE's first port (of the channel count), whose
     * channel a reads within capacity (a Boolean) and bidirectional: the free
     * TU12 tp added to the port's next free channel, of end a (Add, Commit), is the NE's
     * WAN cross-connect (its RowStatus xc), which uses the TU12 and the channel (their XC usage
     * objects) and takes the TU12 off the free TPs; deleted (Delete, Commit) it is gone from the NE
     * and both are free again, the delete no longer pending. Returns the window.
     */
    static ContentWindow wanCrossConnectMadeAndDeleted(final String ip, final int channelCount, final String a, final String tp,
        final String xc, final String tu12, final String channel) throws Exception {
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        final XcSearchPanel search = (XcSearchPanel) w.getApplicationContext().get(XcSearchPanel.class);
        NeToolsJobsTest.searchFirstPort(search, Integer.valueOf(0)); // Ethernet over SDH
        final WANPanel wan = (WANPanel) w.getContentPanel().getPanel();
        final XcFreeList free = (XcFreeList) wan.getFreeComponent();
        final AxxTableModel freeTps = (AxxTableModel) free.getTable().getModel();
        final XcTableModel channels = (XcTableModel) wan.getTable().getModel();
        CraftDesktop.await("the channels and the free TPs", 60, () -> search.isEnabled() && channels.getRowCount() == channelCount
            && NeToolsJobsTest.rowOf(channels, a) >= 0 && NeToolsJobsTest.rowOf(freeTps, tp) >= 0);
        assertEquals(Boolean.TRUE, channels.getRow(NeToolsJobsTest.rowOf(channels, a)).get("WithinCapacity")); // the NE's TruthValue true
        assertEquals(2, ((AxxEnum) channels.getRow(NeToolsJobsTest.rowOf(channels, a)).get("Direction")).value()); // bidirectional

        final ApplicationContext ctx = w.getApplicationContext();
        Thread.sleep(1100); // the AXXEDGE's server reads the NE's bulk data again a second after its last read (BulkTransfer)
        NeToolsJobsTest.xcAction(ctx, free, tp, "Add");
        NeToolsJobsTest.xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the cross connect on the NE", 30, () -> NmServer.neGet(ip, xc) != null);
        assertEquals("2", String.valueOf(NmServer.neGet(ip, tu12)));
        assertEquals("2", String.valueOf(NmServer.neGet(ip, channel)));
        CraftDesktop.await("the TU12 no longer free", 30, () -> search.isEnabled() && NeToolsJobsTest.rowOf(freeTps, tp) < 0);

        CraftDesktop.await("the cross connect on the page", 30, () -> channels.getUserData(NeToolsJobsTest.rowOf(channels, a)) != null);
        assertEquals(Boolean.TRUE, channels.getRow(NeToolsJobsTest.rowOf(channels, a)).get("WithinCapacity")); // the made row's, read back
        SwingUtilities.invokeAndWait(() -> wan.getTable().setRowSelectionInterval(NeToolsJobsTest.rowOf(channels, a), NeToolsJobsTest.rowOf(channels, a)));
        NeToolsJobsTest.xcAction(ctx, null, null, "Delete");
        CraftDesktop.await("the row's preview", 30, () -> search.isEnabled());
        Thread.sleep(2000); // the preview read the AXXEDGE's bulk data: read again a second after (BulkTransfer)
        NeToolsJobsTest.xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the cross connect gone from the NE", 30, () -> NmServer.neGet(ip, xc) == null);
        assertEquals("1", String.valueOf(NmServer.neGet(ip, tu12)));
        assertEquals("1", String.valueOf(NmServer.neGet(ip, channel)));
        CraftDesktop.await("the TU12 free again", 30, () -> search.isEnabled() && NeToolsJobsTest.rowOf(freeTps, tp) >= 0);
        CraftDesktop.await("the delete no longer pending", 30, () -> !channels.hasDeletedRows()); // else the next Commit sends it again
        return w;
    }

    /**
     * Opens the Commissioning Wizard and walks it to its date and time page, where the NE is set to
     * synchronize to the workstation's time.
     */
    static CommissioningWizard commissioningAtTheWorkstationsTime() throws Exception {
        final CommissioningWizard w = (CommissioningWizard) CraftDesktop.open("CommissioningWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the date and time page", 60, () -> NeToolsJobsTest.pageOf(m).equals("TIME_DATE") || NeToolsJobsTest.next(w));
        SwingUtilities.invokeAndWait(() -> {
            List<JRadioButton> options = new ArrayList<JRadioButton>();
            for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof JRadioButton) {
                    options.add((JRadioButton) c);
                }
            }
            options.get(1).doClick(); // synchronize to the workstation's time
        });
        return w;
    }

    /** Waits until the software download window shows the NE's time, its clock's (not the epoch). */
    static void awaitTheNesTime(final SoftwareDownload w) throws Exception {
        CraftDesktop.await("the NE's time", 30, () -> {
            for (Component c : NeToolsJobsTest.all(w.getContentPane())) {
                if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith("NE time:")) {
                    return !((JLabel) c).getText().contains("1970"); // the epoch: no clock read
                }
            }
            return false;
        });
    }

    /** The one configuration file of the NE type in the TFTP server's configuration folder, once there. */
    static File awaitTheConfigurationUploaded(final String neType) throws Exception {
        final File cfg = new File(System.getProperty("user.home"), "NMServer/CFG");
        final File[][] files = new File[1][];
        CraftDesktop.await("the NE's configuration uploaded", 60, () -> {
            files[0] = cfg.listFiles((d, name) -> name.endsWith("." + neType + "_1.cdb"));
            return files[0] != null && files[0].length == 1 && files[0][0].length() > 0;
        });
        return files[0][0];
    }

    /**
     * Selects the destination of that name in the list, as a click on it does, unless it is
     * selected (the list is filled anew while the NE is read); true once it is the selected one.
     */
    static boolean select(final JList list, final String name) throws Exception {
        final boolean[] selected = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                Object d = list.getModel().getElementAt(i);
                if (d instanceof DownloadModuleId && name.equals(((DownloadModuleId) d).getName())) {
                    if (list.getSelectedIndex() != i) {
                        list.setSelectedIndex(i);
                    }
                    selected[0] = true;
                }
            }
        });
        return selected[0];
    }
}
