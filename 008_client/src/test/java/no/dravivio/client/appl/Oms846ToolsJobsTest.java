package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.commissioning.CommissioningWizard;
import no.dravivio.client.appl.ethernet.ESCWizard;
import no.dravivio.client.appl.ethernet.pages.AxxObjectEnumComboBox;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.mgt.MOID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NE tools of the craft desktop on an OMS846 (a stand-in serving
 * res/config/sim/127.0.0.4.sim), each through the OMS846's own classes: its commissioning model
 * and clock, its software download module, its Ethernet services handler, its G.826 collector, its
 * Ethernet over SDH (the VC groups of its LANX ports, their channels and WAN cross-connects).
 */
public class Oms846ToolsJobsTest {

    private static final String IP = "127.0.0.64";
    private static final MOID ROOT = MOID.createMOID("MOID[no.dravivio.im.OMS846.OMS846,eqroot," + IP + "]");
    /** The objects of the OMS846 MIB (oms846Objects). */
    private static final String OBJECTS = "1.3.6.1.4.1.193.159.1.1.2.";

    @BeforeClass
    public static void startDesktop() throws Exception {
        // the databases of this JVM (the PM data of this NE) apart from the other tests'
        System.setProperty("derby.system.home", java.nio.file.Files.createTempDirectory("oms846-derby").toString());
        CraftDesktop.start("OMS846", "../res/config/sim/127.0.0.4.sim", IP, "-Dne.uma.port=17476",
            "-Dne.uma.connection.port=17423");
    }

    /**
     * Commissioning wizard: walked page by page to the OMS846 model's synchronization page (the
     * NE's two T0 sources); the workstation's time and the reporting of alarm input 3 reach the NE
     * with the commit, the time through the OMS846's clock.
     */
    @Test(timeout = 300000) // a wizard's error dialog, opened by its Next, waits for a user
    public void commissioningWizardSetsTheClockAndAnAlarmInput() throws Exception {
        final CommissioningWizard w = AxxconnectToolsJobsTest.commissioningAtTheWorkstationsTime();
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the alarm reporting page", 60, () -> NeToolsJobsTest.pageOf(m).equals("ALARM_REPORTING") || NeToolsJobsTest.next(w));
        final List<WorkflowCheckBox> inputs = new ArrayList<WorkflowCheckBox>();
        for (Component c : NeToolsJobsTest.all((Container) m.getCurrentItem().getPage().getComponent())) {
            if (c instanceof WorkflowCheckBox && c.isShowing()) {
                inputs.add((WorkflowCheckBox) c); // the alarm inputs 1-4 (no power modules shown)
            }
        }
        CraftDesktop.await("the NE's alarm inputs", 30, () -> inputs.get(0).isSelected());
        SwingUtilities.invokeAndWait(() -> inputs.get(2).doClick()); // alarm input 3 reported
        CraftDesktop.await("the synchronization page", 60, () -> NeToolsJobsTest.pageOf(m).equals("SYNCHRONIZATION") || NeToolsJobsTest.next(w));
        final AxxFormTable t0 = NeToolsJobsTest.onPage(w, AxxFormTable.class);
        CraftDesktop.await("the NE's T0 sources", 30, () -> t0.getTable().getRowCount() == 2);
        NeToolsJobsTest.commit(w);
        // oms846AlarmPortMode.3: enabled(1)
        assertEquals("1", String.valueOf(NmServer.neGet(IP, OBJECTS + "1.9.1.1.3.3")));
        // oms846DeviceTimeRndDate.0: today (UTC), as the OMS846's clock writes it
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(day.format(new Date()), String.valueOf(NmServer.neGet(IP, OBJECTS + "1.7.1.0")));
        w.dispose();
    }

    /**
     * Ethernet Service Wizard, through the OMS846's Ethernet services handler: a UNI on the first
     * free LANX port (4.1), then one on the next (4.2), whose identifier is refused while it is
     * that of the first; both are on the NE with their untagged VLANs.
     */
    @Test(timeout = 300000)
    public void escWizardMakesTwoUnisAndRefusesADuplicateIdentifier() throws Exception {
        uni("uni-o1", "201", null);
        uni("uni-o2", "202", "uni-o1");
        // axxMefConfigUniUniName and UntaggedVlanAssignment of UNIs 4.1 and 4.2
        String uni = "1.3.6.1.4.1.7546.3.1.1.1.";
        assertEquals("uni-o1", String.valueOf(NmServer.neGet(IP, uni + "3.4.1")));
        assertEquals("201", String.valueOf(NmServer.neGet(IP, uni + "17.4.1")));
        assertEquals("uni-o2", String.valueOf(NmServer.neGet(IP, uni + "3.4.2")));
        assertEquals("202", String.valueOf(NmServer.neGet(IP, uni + "17.4.2")));
    }

    /**
     * Makes a UNI of the name and untagged VLAN on the first port the wizard offers; the name
     * taken before (if any) is tried first, and the UNI step refuses it.
     */
    private static void uni(final String name, final String vlan, final String taken) throws Exception {
        final ESCWizard w = (ESCWizard) CraftDesktop.open("ESCWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the UNI Basic page", 60, () -> NeToolsJobsTest.pageOf(m).equals("CREATE_UNI1") || NeToolsJobsTest.next(w));
        final JComboBox port = NeToolsJobsTest.onPage(w, AxxObjectEnumComboBox.class);
        CraftDesktop.await("the NE's free ports", 30, () -> port.getItemCount() > 1);
        for (final String n : taken == null ? new String[] {name} : new String[] {taken, name}) {
            CraftDesktop.await("UNI Basic filled", 30, () -> {
                SwingUtilities.invokeAndWait(() -> {
                    if (port.getSelectedIndex() != 1) {
                        port.setSelectedIndex(1);
                    }
                    for (String[] field : new String[][] {{"UniName", n}, {"UniUntaggedVlan", vlan}}) {
                        NeToolsJobsTest.addressField(m, field[0]).setText(field[1]);
                        NeToolsJobsTest.addressField(m, field[0]).commit();
                    }
                });
                return n.equals(String.valueOf(w.getEngine().get("UniName")))
                    && vlan.equals(String.valueOf(w.getEngine().get("UniUntaggedVlan")));
            });
            final String state = n.equals(taken) ? Activity.STATE_ERROR : Activity.STATE_OK;
            CraftDesktop.await("the UNI step " + state + " for " + n, 30, () -> state.equals(w.getEngine().getActivity("CREATE_UNI1").getState()));
        }
        NeToolsJobsTest.commit(w);
        w.dispose();
    }

    /**
     * Cross Connections, Ethernet over SDH, through the OMS846's configuration: the layer-1 LANX
     * port 4.4's page lists the 3 channels of its VC group 4.8; a free TU12 added to the next free
     * channel, 2 (Add, Commit), is the NE's WAN cross-connect and uses both ends; deleted (Delete,
     * Commit) it is gone from the NE, both ends free again.
     */
    @Test(timeout = 300000)
    public void ethernetOverSdhCrossConnectsAChannelToAFreeTu12AndDeletesIt() throws Exception {
        // oms846SdhXcTu12Vc12WanRowStatus of channel 4.8.1.1.1.1.2 and TU12 1.1.1.1.1.1.2,
        // oms846SdhLayerTu12PortSourceXcUsage, oms846WanVc12SourceXcUsage
        AxxconnectToolsJobsTest.wanCrossConnectMadeAndDeleted(IP, 3, "4/8/1.1.1.1.2", "1/1/1.1.1.1.2", OBJECTS + "3.5.8.1.13.4.8.1.1.1.1.2.1.1.1.1.1.1.2",
            OBJECTS + "3.3.1.4.1.1.1.1.1.1.2", OBJECTS + "6.9.1.8.4.8.1.1.1.1.2").dispose();
    }

    /**
     * Software download: the NE's time is its clock's (not the epoch), the device shows the
     * network release the OMS846's module lists (the configuration upload: AxxconnectToolsJobsTest).
     */
    @Test(timeout = 300000)
    public void softwareDownloadShowsTheNetworkRelease() throws Exception {
        final SoftwareDownload w = (SoftwareDownload) CraftDesktop.open("SoftwareDownload", "views:single");
        final JList destinations = CraftDesktop.find(w.getDestinationPanel(), JList.class);
        AxxconnectToolsJobsTest.awaitTheNesTime(w);
        final JTable modules = CraftDesktop.find(w.getNeModuleUI(), JTable.class);
        CraftDesktop.await("the network release", 30, () -> AxxconnectToolsJobsTest.select(destinations, "Device") && modules.getRowCount() == 1
            && "2.1 R2A".equals(String.valueOf(modules.getValueAt(0, 1))));
        w.dispose();
    }

    /**
     * A G.826 monitor of the NE set up in the PM configuration (a new row, the NE taken from the
     * source tree, saved): the PM manager stores the counts the OMS846's collector reads from its
     * four slots: the RS and MS of the STM-1 ports 1.1-2.2, the VC4s of the AUG-1s structured to
     * TUG-3s (1.1, 2.1, 2.2), the E1 module's ports 3.1-3.16 and their VC12s (43 rows).
     */
    @Test(timeout = 300000)
    public void g826MonitorStoresTheCountsOfTheNesPorts() throws Exception {
        ToolApplicationsJobsTest.g826MonitorStores(ROOT, 43);
    }
}
