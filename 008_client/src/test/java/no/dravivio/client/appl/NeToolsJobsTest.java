package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.ListModel;
import javax.swing.tree.TreeModel;

import no.dravivio.client.appl.topologyeditor.PortTree;
import no.dravivio.client.appl.swdownload.DestinationPanel;
import no.dravivio.client.appl.swdownload.SSHDServerPanel;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.attributes.AxxAttributePanel;
import no.dravivio.ssh.SFTPMBean;
import no.dravivio.client.appl.xc.XcDropContinuePanel;
import no.dravivio.client.appl.xc.XcPPPanel;
import no.dravivio.client.appl.xc.WANPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcFreeList;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.CallbackDialog;
import no.dravivio.client.appl.equsermgt.UserManagement;
import no.dravivio.client.appl.vlan.GVRPPanel;
import no.dravivio.client.appl.vlan.MaxEntriesPage;
import no.dravivio.client.appl.vlan.VLANDialog;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.appl.newsdhstructuring.pages.panels.SummaryPanel;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.XcInfo;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.forms.AxxParagraphCheckBox;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

import org.junit.BeforeClass;
import org.junit.Test;

import no.dravivio.client.appl.mcn.MCNWizard;
import no.dravivio.client.appl.ethernet.ESCWizard;
import no.dravivio.client.appl.ethernet.pages.AxxObjectEnumComboBox;
import no.dravivio.client.appl.ethernet.pages.UniLayer2ControlProtocolPage;
import no.dravivio.client.appl.ethernet.pages.UniLayer2ControlProtocolSinglePage;
import no.dravivio.client.appl.mcn.pages.inband.IPInbandTableModel;
import no.dravivio.client.appl.commissioning.CommissioningWizard;
import no.dravivio.client.gui.wfwizard.IWorkflowWizard;
import no.dravivio.client.gui.wfwizard.NeWorkflowWizard;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.il.uma.NmServer;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * The NE tools of the craft desktop (part 008), each opened by its command string on the running
 * desktop (CraftDesktop: AxxCraft against a stand-in AXXEDGE), and their models checked against
 * the NE the craft is connected to.
 */
public class NeToolsJobsTest {

    private static final MOID ROOT =
        MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.AXXEDGE648,eqroot," + CraftDesktop.NE_IP + "]");

    @BeforeClass
    public static void startDesktop() throws Exception {
        // the user data of this JVM (PluginManager's data and settings) apart from the user's own
        if (System.getProperty("user.home").startsWith("/root")) {
            System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString());
        }
        // the stand-in as the README starts it: UMA on (the craft's session, the NE's UMA users)
        CraftDesktop.start("AXXEDGE", "../res/config/sim/127.0.0.2.sim", CraftDesktop.NE_IP, "-Dne.uma.port=17476",
            "-Dne.uma.connection.port=17423");
    }

    /** The NEs listed by the welcome page of a workflow wizard (those with its feature enabled). */
    private static Set<MOID> wizardNes(String app) throws Exception {
        final DesktopWindow wizard = CraftDesktop.open(app, "views:single,onClose:dispose");
        final Set<MOID> nes = new HashSet<MOID>();
        CraftDesktop.await(app + "'s NE list", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                collectNes(wizard.getContentPane(), nes);
                return !nes.isEmpty();
            }
        });
        wizard.dispose();
        return nes;
    }

    /** The MOIDs of the NE lists (lists of GUIMOIDs) under the container. */
    private static void collectNes(Container c, Set<MOID> nes) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                ListModel m = ((JList) child).getModel();
                for (int i = 0; i < m.getSize(); i++) {
                    if (m.getElementAt(i) instanceof GUIMOID) {
                        nes.add(new MOID(m.getElementAt(i).toString()));
                    }
                }
            } else if (child instanceof Container) {
                collectNes((Container) child, nes);
            }
        }
    }

    /** The commissioning (COM) and MCN wizards offer the NE, whose features "comwiz"/"mcnwiz" are on. */
    @Test
    public void workflowWizardsOfferTheNe() throws Exception {
        assertTrue(wizardNes("CommissioningWizard").contains(ROOT));
        assertTrue(wizardNes("MCNWizard").contains(ROOT));
    }

    /**
     * MCN wizard: walked page by page, its management port page refuses an address that is none
     * (shown red, not taken) and takes a subnet mask; its OSPF page shows the NE's OSPF off
     * (enum 2) and turns it on. The commit writes both to the NE.
     */
    @Test
    public void mcnWizardRefusesABadAddressAndCommitsToTheNe() throws Exception {
        final MCNWizard w = (MCNWizard) CraftDesktop.open("MCNWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the management port page", 30, () -> pageOf(m).equals("MANAGEMENT_PORT") || next(w));
        final WorkflowTextfield ip = addressField(m, "MGTIPTABLE.IPADDRESS");
        final WorkflowTextfield mask = addressField(m, "MGTIPTABLE.SUBNETMASK");
        assertEquals("10.0.0.1", ip.getText()); // the NE's management port address
        SwingUtilities.invokeAndWait(() -> {
            ip.setText("300.1.2.3");
            ip.commit();
            mask.setText("255.255.0.0");
            mask.commit();
        });
        assertEquals(java.awt.Color.red, ip.getForeground());
        assertEquals("10.0.0.1", String.valueOf(w.getEngine().get("MGTIPTABLE.IPADDRESS")));
        // the DCC and in-band pages show the NE's rows on the way (page -> rows of its table)
        final java.util.Map<String, Integer> rows = new java.util.HashMap<String, Integer>();
        CraftDesktop.await("the OSPF page", 60, () -> pageOf(m).equals("OSPF_SETTINGS") || rowsShown(m, rows) && next(w));
        assertTrue(rows.get("DCC_CHANNELS") > 0);
        assertTrue(rows.get("IP_INBAND") > 0);
        final WorkflowCheckBox ospf = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), WorkflowCheckBox.class);
        CraftDesktop.await("the NE's router id", 30, () -> "10.0.0.1".equals(addressField(m, "ROUTERID").getText()));
        assertFalse(ospf.isSelected());
        // the area table has the constraints of its rows (MBean alias OSPF): Add Row adds one
        final AxxFormTable areas = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), AxxFormTable.class);
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(areas)) {
                if (c instanceof AbstractButton && "Add Row".equals(((AbstractButton) c).getToolTipText())) {
                    ((AbstractButton) c).doClick();
                }
            }
        });
        assertEquals(1, areas.getTable().getModel().getRowCount());
        SwingUtilities.invokeAndWait(() -> ospf.doClick());
        commit(w);
        // axxEdgeDcnIpAddressSubnetMask.10.0.0.1 on the NE
        assertEquals("255.255.0.0", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.4.1.3.10.0.0.1")));
        // axxEdgeDcnOspfEnable.0: enabled(1)
        assertEquals("1", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.1.5.0")));
        w.dispose();
    }

    /**
     * MCN wizard: its second in-band page lists the layer 1 in-band channels of the NE (the WAN
     * ports of the in-band module in slot 4), each with the channel it uses and the address of
     * that channel's own interface.
     */
    @Test
    public void mcnWizardListsTheNesLayer1InbandChannels() throws Exception {
        final MCNWizard w = (MCNWizard) CraftDesktop.open("MCNWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the layer 1 in-band page", 60, () -> pageOf(m).equals("IP_INBAND_EXTENDED") || next(w));
        final AxxTableModel[] layer1 = new AxxTableModel[1];
        CraftDesktop.await("the NE's in-band channels", 30, () -> {
            for (Component c : all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof javax.swing.JTable && ((javax.swing.JTable) c).getModel() instanceof IPInbandTableModel) {
                    layer1[0] = (AxxTableModel) ((javax.swing.JTable) c).getModel();
                }
            }
            return layer1[0] != null && layer1[0].getRowCount() == 2;
        });
        // WAN 4.1 in-band on its 192 kbit/s channel: the address of its own interface 1010, as the
        // table shows it (getValueAt; getRow would merge the row's hidden data into it first)
        assertEquals("10.0.4.1 / 255.255.255.252",
                     String.valueOf(layer1[0].getValueAt(0, layer1[0].getColumnIndex(IPInbandTableModel.SETUP))));
        assertEquals("In-band 192 kbit/s", String.valueOf(layer1[0].getRow(0).get("Mode")));
        assertEquals("In-band 576 kbit/s", String.valueOf(layer1[0].getRow(1).get("Mode")));
        w.dispose();
    }

    /**
     * MCN wizard, DCC encapsulation: the DCC-M channel 1.1 (not used) set to IP over DCC,
     * ppp/crc16, with an address, is so on the NE after the commit, the address on its interface.
     */
    @Test
    public void mcnWizardCommitsADccmChannelToTheNe() throws Exception {
        final MCNWizard w = (MCNWizard) CraftDesktop.open("MCNWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the DCC page", 60, () -> pageOf(m).equals("DCC_CHANNELS") || next(w));
        final AxxTableModel dcc = (AxxTableModel) onPage(w, javax.swing.JTable.class).getModel();
        CraftDesktop.await("the NE's DCC channels", 30, () -> dcc.getRowCount() == 4);
        SwingUtilities.invokeAndWait(() -> {
            no.dravivio.client.appl.mcn.pages.dcc.Setup setup = new no.dravivio.client.appl.mcn.pages.dcc.Setup();
            setup.type = no.dravivio.client.appl.mcn.pages.dcc.Setup.IP;
            setup.ip = new no.dravivio.im.common.IPAddress("10.20.30.1");
            setup.subnet = new no.dravivio.im.common.IPAddress("255.255.255.0");
            assertEquals("DCCM 1.1", String.valueOf(dcc.getRow(1).get("Description")));
            no.dravivio.common.val.AxxEnum mode = (no.dravivio.common.val.AxxEnum) dcc.getRow(1).get("Mode");
            dcc.setValueAt(new no.dravivio.common.val.AxxEnum(889, mode.getConstraint()), "Mode", 1);
            dcc.setValueAt(setup, "Setup", 1);
            // the same address typed into the Setup cell, with no spaces around the slash
            javax.swing.JTable table = onPage(w, javax.swing.JTable.class);
            table.editCellAt(1, table.convertColumnIndexToView(dcc.getColumnIndex("Setup")),
                new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            ((javax.swing.JTextField) table.getEditorComponent()).setText("10.20.30.1/255.255.255.0");
            table.getCellEditor().stopCellEditing();
            assertEquals("10.20.30.1 / 255.255.255.0", String.valueOf(dcc.getValueAt(1, dcc.getColumnIndex("Setup"))));
        });
        commit(w);
        // axxEdgeDcnDccChannelModeDccChannelMode.1.1.2: ipOverDcc(2); axxEdgeDcnIpOverDccMode.1.1.2:
        // the 3 that the wizard sends for ppp/crc16; axxEdgeDcnIpAddressIfIndex.10.20.30.1
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.2.1.4.1.1.2")));
        assertEquals("3", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.7.1.4.1.1.2")));
        assertEquals("1003", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.4.1.2.10.20.30.1")));
        w.dispose();
    }

    /**
     * Ethernet Service Wizard: a UNI on the NE's free GE port 3.1 (identifier, port, untagged VLAN,
     * broadcast storm protection with a packet limit; on the L2CP page range 1 discarded) is on the
     * NE after the commit.
     */
    @Test
    public void escWizardMakesAUniOnTheNe() throws Exception {
        final ESCWizard w = uniBasic("uni-t", "700");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the L2CP page", 60, () -> pageOf(m).equals("CREATE_UNI_L2CP1") || next(w));
        final AxxTableModel ranges = (AxxTableModel) onPage(w, javax.swing.JTable.class).getModel();
        CraftDesktop.await("the L2CP ranges", 30, () -> ranges.getRowCount() == 4);
        SwingUtilities.invokeAndWait(() -> {
            no.dravivio.common.val.AxxEnum disposition = (no.dravivio.common.val.AxxEnum) ranges.getRow(0).get("Disposition");
            assertEquals("Pass", disposition.getLabel());
            disposition = (no.dravivio.common.val.AxxEnum) disposition.clone();
            disposition.setValue(1); // Discard
            ranges.setValueAt(disposition, "Disposition", 0);
        });
        commit(w);
        // axxMefConfigUniUniName and UntaggedVlanAssignment of UNI 3.1; its broadcast storm
        // protection (enabled(1), 700 frames); the disposition of its L2CP range 1: discard(1)
        String uni = "1.3.6.1.4.1.7546.3.1.";
        assertEquals("uni-t", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, uni + "1.1.3.3.1")));
        assertEquals("300", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, uni + "1.1.17.3.1")));
        assertEquals("1", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, uni + "7.1.4.3.1.1")));
        assertEquals("700", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, uni + "7.1.5.3.1.1")));
        assertEquals("1", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, uni + "9.1.4.3.1.1")));
        w.dispose();
    }

    /**
     * The L2CP pages of the Ethernet Service Wizard on a layer 2 UNI (the single-entry and the
     * range form): a row set to tunneling takes the MAC another row holds, and that row keeps all
     * of its MAC choices.
     */
    @Test
    public void l2cpTunnelingRowLeavesTheOtherRowsMacChoices() throws Exception {
        final WFEngine engine = (WFEngine) Proxy.newProxyInstance(WFEngine.class.getClassLoader(), new Class[] {WFEngine.class},
            (p, method, args) -> method.getName().equals("get") && "UniLayer".equals(args[0]) ? new AxxEnum(2) : null);
        for (final WorkflowPage page : new WorkflowPage[] {new UniLayer2ControlProtocolSinglePage(), new UniLayer2ControlProtocolPage()}) {
            page.setWizard((IWorkflowWizard) Proxy.newProxyInstance(IWorkflowWizard.class.getClassLoader(),
                new Class[] {IWorkflowWizard.class}, (p, method, args) -> method.getName().equals("getEngine") ? engine : null));
            SwingUtilities.invokeAndWait(() -> page.getComponent());
            java.lang.reflect.Field field = page.getClass().getDeclaredField("model");
            field.setAccessible(true);
            final AxxTableModel model = (AxxTableModel) field.get(page);
            final AxxEnum mac = new AxxEnum(2, AxxEnumConstraint.create("01-80-C2-00-00-00(1)|01-80-C2-00-00-02(2)", "CONTROL_PROT_TUNNELING_MAC"));
            SwingUtilities.invokeAndWait(() -> {
                for (Object[] row : new Object[][] {{"1", new AxxEnum(4), mac}, {"2", new AxxEnum(1), new AxxEnum(999)}}) {
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("Id", row[0]);
                    values.put("Disposition", row[1]);
                    values.put("DaMac", row[2]);
                    model.add(values);
                }
                model.setValueAt(new AxxEnum(4), "Disposition", 1);
            });
            page.cleanUp();
            assertEquals(2, ((AxxEnum) model.getRow(1).get("DaMac")).value());
            assertEquals(page.getClass().getSimpleName(), 2, ((AxxEnumConstraint) mac.getConstraint()).getLabels().length);
        }
    }

    /**
     * Opens the Ethernet Service Wizard and fills its UNI Basic page: the UNI of the name on the
     * NE's first free port, untagged VLAN 300, broadcast storm protection on at the frames per
     * second given.
     */
    private static ESCWizard uniBasic(String name, String bcMaxPackets) throws Exception {
        final ESCWizard w = (ESCWizard) CraftDesktop.open("ESCWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the UNI Basic page", 60, () -> pageOf(m).equals("CREATE_UNI1") || next(w));
        final JComboBox port = onPage(w, AxxObjectEnumComboBox.class);
        CraftDesktop.await("the NE's free ports", 30, () -> port.getItemCount() > 1);
        // filled again until the step is done (the page's first load may still show the old values)
        CraftDesktop.await("UNI Basic filled", 30, () -> {
            SwingUtilities.invokeAndWait(() -> {
                if (port.getSelectedIndex() != 1) {
                    port.setSelectedIndex(1);
                }
                for (String[] field : new String[][] {{"UniName", name}, {"UniUntaggedVlan", "300"}, {"UniBcMaxPackets", bcMaxPackets}}) {
                    addressField(m, field[0]).setText(field[1]);
                    addressField(m, field[0]).commit();
                }
                WorkflowCheckBox broadcast = onPage(w, WorkflowCheckBox.class);
                broadcast.setSelected(true);
                broadcast.handleAction();
            });
            return bcMaxPackets.equals(String.valueOf(w.getEngine().get("UniBcMaxPackets")))
                && "OK".equals(w.getEngine().getActivity("CREATE_UNI1").getState());
        });
        return w;
    }

    /**
     * Ethernet Service Wizard: a UNI whose broadcast storm protection asks for more frames per
     * second than the NE takes (2000000, over a GE port's line rate) is made, refused at that
     * setting and rolled back: the NE has no UNI on the port again, and the status says so.
     */
    @Test
    public void escWizardRollsBackAUniTheNeRefusesASettingOf() throws Exception {
        // the UNI of port 3.1 that another job made is deleted first, as in the Browser's UNI table
        String uniName = "1.3.6.1.4.1.7546.3.1.1.1.3.3.1";
        MOID handler = IMLookup.queryOne(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, ROOT.getResourceId()));
        if (NmServer.neGet(CraftDesktop.NE_IP, uniName) != null) {
            ((AxxMBTableMBean) no.dravivio.mgt.MBeanProxy.createInstance(((no.dravivio.mgt.TableRef) MgtUtil.getInstance()
                .getAttribute(handler, "UNI")).getMoid(), MgtUtil.getInstance().getMgtService()))
                .deleteRow(new MOID("no.dravivio.im.AXXEDGE.es.UNI", "axxMefConfigUniEntry:3.1", ROOT.getResourceId()));
        }
        final ESCWizard w = uniBasic("uni-r", "2000000");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the summary", 120, () -> m.getCurrentIndex() == m.getItemCount() - 1 || next(w));
        CraftDesktop.await("the commit", 30, () -> click(w, "Commit"));
        CraftDesktop.await("the failed commit", 60, () -> String.valueOf(CraftDesktop.closeMessage()).contains("could not all be committed"));
        assertNull(NmServer.neGet(CraftDesktop.NE_IP, uniName));
        CraftDesktop.await("the rollback in the status", 30, () -> {
            for (Component c : all(w.getStatusbar())) {
                if (c instanceof javax.swing.JLabel && String.valueOf(((javax.swing.JLabel) c).getText()).contains("Rollback performed")) {
                    return true;
                }
            }
            return false;
        });
        w.dispose();
    }

    /**
     * SDH Structuring Wizard, by the command of an SDH port's popup item: the port's current
     * structure (its AUG-1 and three TUG-3s), then "TU-12 to cross connect" chosen; the commit
     * structures the port's unstructured TUG-3s to TU-12s, so the NE has their TU12s.
     */
    @Test
    public void sdhStructuringWizardStructuresAPortOnTheNe() throws Exception {
        final String port = "MOID[no.dravivio.im.AXXEDGE.sdh.SDHPort,sdh:1.2," + CraftDesktop.NE_IP + "]";
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = (no.dravivio.client.gui.wizard.WorkflowWizardDialog)
            CraftDesktop.run("NewSDHStructuringWizard.Run(moid:'" + port + "')");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the port's structure", 30, () -> pageOf(m).equals("SHOW_EXISTING_STRUCTURE") || next(w));
        final javax.swing.JTable current = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), javax.swing.JTable.class);
        CraftDesktop.await("the AUG-1 and its TUG-3s", 30, () -> current.getRowCount() == 4);
        CraftDesktop.await("the structure types", 30, () -> pageOf(m).equals("SELECT_STRUCTURE") || next(w));
        final JComboBox types = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> types.setSelectedItem("TU-12 to cross connect"));
        CraftDesktop.await("the summary", 30, () -> pageOf(m).equals("SUMMARY") || next(w));
        // the relations that the management tree follows, as they are told
        final List<String> told = new java.util.concurrent.CopyOnWriteArrayList<String>();
        final no.dravivio.mgt.notification.SingleNotifListener relations = new no.dravivio.mgt.notification.SingleNotifListener() {
            public void handleNotification(no.dravivio.mgt.notification.Notification n, Object handback) {
                told.add(Arrays.toString((Object[]) n.get("RoleList")));
            }
        };
        MgtUtil.getInstance().getNotificationHandler().addNotificationListener(relations,
            new no.dravivio.mgt.notification.filter.MultiTypeFilter(new int[] {10}), null);
        CraftDesktop.await("the committed workflow", 60, () -> {
            click(w, "Finish");
            return WFEngine.WF_COMMITTED.equals(w.getEngine().getWorkflowState());
        });
        w.dispose();
        // the new TU12s below their TUG-3 at once, without a refresh
        CraftDesktop.await("the TU12 below its TUG-3", 30, () -> told.contains("[parent=MOID[no.dravivio.im.AXXEDGE.sdh.TUG3,tug3:1.2.1.1.2.0.0,"
            + CraftDesktop.NE_IP + "], child=MOID[no.dravivio.im.AXXEDGE.sdh.TU12,tu12:1.2.1.1.2.7.3," + CraftDesktop.NE_IP + "]]"));
        MgtUtil.getInstance().getNotificationHandler().removeNotificationListener(relations);
        // axxEdgeSdhLayerTug3Structure of TUG-3 1.2.1.1.2.0.0: tu12(3); the slot of its TU12 L=7, M=3
        String sdh = "1.3.6.1.4.1.7546.1.4.1.2.3.";
        assertEquals("3", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, sdh + "9.1.4.1.2.1.1.2.0.0")));
        assertEquals("1", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, sdh + "3.1.1.1.2.1.1.2.7.3")));
        // the TUG-3s unstructured again, as the other tests have them
        for (String k : new String[] {"2", "3"}) {
            structureTug3("1.2.1.1." + k + ".0.0", 1);
        }
    }

    /**
     * SDH Structuring Wizard on AUG-1 1.2, one of whose TUG-3s is at TU-3 and another carries the sim's NIM on TU12
     * 1.2.1.1.1.1.1: "AU-4 to cross connect" lists that NIM on the summary, and Finish with "Remove existing XCs and
     * NIMs" removes it from the NE and structures the AUG-1.
     */
    @Test
    public void sdhStructuringWizardListsAndRemovesTheNimOfATu12OfTheAug1() throws Exception {
        final String nim = "1.3.6.1.4.1.7546.1.4.1.2.3.6.1.1.9.1.2.1.1.1.1.1"; // axxEdgeSdhNimTu12RowStatus
        assertEquals(1, NmServer.neGet(CraftDesktop.NE_IP, nim).toInt());
        structureTug3("1.2.1.1.3.0.0", 2); // TU-3
        final String aug1 = "MOID[no.dravivio.im.AXXEDGE.sdh.AUG1,aug1:1.2.1.1.0.0.0," + CraftDesktop.NE_IP + "]";
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = (no.dravivio.client.gui.wizard.WorkflowWizardDialog)
            CraftDesktop.run("NewSDHStructuringWizard.Run(moid:'" + aug1 + "')");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the structure types", 30, () -> pageOf(m).equals("SELECT_STRUCTURE") || next(w));
        final JComboBox types = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> types.setSelectedItem("AU-4 to cross connect"));
        CraftDesktop.await("the summary", 30, () -> pageOf(m).equals("SUMMARY") || next(w));
        final List<Component> summary = all((Container) m.getCurrentItem().getPage().getComponent());
        CraftDesktop.await("the NIM on the summary", 60, () -> summary.stream().anyMatch(c -> c instanceof javax.swing.JTable
            && Arrays.toString(((AxxTableModel) ((javax.swing.JTable) c).getModel()).getRows()).contains("<VC12>axxEdgeSdhNimTu12Entry:1.2.1.1.1.1.1")));
        SwingUtilities.invokeAndWait(() -> summary.stream().filter(c -> c instanceof javax.swing.JCheckBox
            && "Remove existing XCs and NIMs".equals(((javax.swing.JCheckBox) c).getText())).forEach(c -> ((javax.swing.JCheckBox) c).doClick()));
        CraftDesktop.await("the committed workflow", 60, () -> {
            click(w, "Finish");
            return WFEngine.WF_COMMITTED.equals(w.getEngine().getWorkflowState());
        });
        w.dispose();
        assertNull(NmServer.neGet(CraftDesktop.NE_IP, nim));
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.3.8.1.4.1.2.1.1.0.0.0"))); // au4(2)
        // the AUG-1 structured to TUG-3s again, its TUG-3 1 to TU-12s, as the other tests have them
        MgtUtil.getInstance().getMgtService().setAttribute(MOID.createMOID(aug1),
            new no.dravivio.mgt.Attribute("Structure", new no.dravivio.common.val.AxxEnum(3, "no.dravivio.im.AXXEDGE.sdh.AUG1:Structure")));
        structureTug3("1.2.1.1.1.0.0", 3);
    }

    /**
     * The SDH structuring summary lists a broadcast cross connect of one A end and three B ends as
     * its row and two leg rows, each leg with its own B end.
     */
    @Test
    public void sdhStructuringSummaryListsEachLegOfABroadcast() throws Exception {
        MOID bc = MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.xc.BCXC,bcxc:1.1.1.1.1.1.1," + CraftDesktop.NE_IP + "]");
        SPCBKLM[] b = {new SPCBKLM("1/2/1.1.1.1.1"), new SPCBKLM("1/3/1.1.1.1.1"), new SPCBKLM("1/4/1.1.1.1.1")};
        SummaryPanel summary = new SummaryPanel();
        summary.buildXcList(new AxxIteratorWrapper(Arrays.asList(new XcInfo(bc, "bc", new SPCBKLM("1/1/1.1.1.1.1"), b, null, 0))));
        final List<Object> shown = new java.util.concurrent.CopyOnWriteArrayList<Object>();
        CraftDesktop.await("the broadcast and its legs", 30, () -> {
            shown.clear();
            for (Component c : all(summary)) {
                Map[] rows = c instanceof javax.swing.JTable ? ((AxxTableModel) ((javax.swing.JTable) c).getModel()).getRows() : new Map[0];
                if (rows.length == 3 && "Broadcast".equals(rows[0].get("Type"))) {
                    for (Map row : rows) {
                        shown.add(row.get("B"));
                    }
                }
            }
            return !shown.isEmpty();
        });
        assertEquals(Arrays.asList((Object[]) b), shown);
        summary.cleanUp();
    }

    /** Gives the NE's TUG-3 of the index the structure (1 unstructured, 2 TU-3, 3 TU-12s) through the server. */
    private static void structureTug3(String index, int structure) throws Exception {
        MOID tug3 = MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.sdh.TUG3,tug3:" + index + "," + CraftDesktop.NE_IP + "]");
        MgtUtil.getInstance().getMgtService().getAttribute(tug3, "Structure");
        MgtUtil.getInstance().getMgtService().setAttribute(tug3,
            new no.dravivio.mgt.Attribute("Structure", new no.dravivio.common.val.AxxEnum(structure, "no.dravivio.im.AXXEDGE.sdh.TUG3:Structure")));
    }

    /** Walks the wizard to its summary, commits, and waits until the workflow is committed. */
    static void commit(final NeWorkflowWizard w) throws Exception {
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the summary", 120, () -> m.getCurrentIndex() == m.getItemCount() - 1 || next(w));
        CraftDesktop.await("the commit", 30, () -> click(w, "Commit"));
        CraftDesktop.await("the committed workflow", 30, () -> WFEngine.WF_COMMITTED.equals(w.getEngine().getWorkflowState()));
    }

    /** Clicks Next if it is enabled; false, to wait on. */
    static boolean next(DesktopWindow w) throws Exception {
        click(w, "Next >");
        return false;
    }

    /** Notes the rows of the table on the wizard's page shown, by its activity id; false while the DCC or in-band page has none yet. */
    private static boolean rowsShown(WorkflowWizardModel m, java.util.Map<String, Integer> rows) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JTable t = m.getCurrentItem() == null || m.getCurrentItem().getPage() == null ? null
                : CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), javax.swing.JTable.class);
            rows.merge(pageOf(m), t == null ? -1 : t.getRowCount(), Math::max);
        });
        return !Arrays.asList("DCC_CHANNELS", "IP_INBAND").contains(pageOf(m)) || rows.get(pageOf(m)) > 0;
    }

    /** The activity id of the wizard's page shown. */
    static String pageOf(WorkflowWizardModel m) {
        return m.getCurrentItem() == null || m.getCurrentItem().getPage() == null ? "" : m.getCurrentItem().getPage().getId();
    }

    /** Clicks the wizard's button of the text on the event thread if it is enabled; true if it was. */
    static boolean click(final DesktopWindow w, final String text) throws Exception {
        final boolean[] clicked = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(w.getContentPane())) {
                if (c instanceof JButton && text.equals(((JButton) c).getText()) && c.isEnabled()) {
                    ((JButton) c).doClick();
                    clicked[0] = true;
                    return;
                }
            }
        });
        Thread.sleep(300);
        return clicked[0];
    }

    /** The text field of the workflow attribute on the page shown. */
    static WorkflowTextfield addressField(WorkflowWizardModel m, String attribute) {
        for (Component c : all((Container) m.getCurrentItem().getPage().getComponent())) {
            if (c instanceof WorkflowTextfield && attribute.equals(((WorkflowTextfield) c).getAttribute())) {
                return (WorkflowTextfield) c;
            }
        }
        throw new AssertionError("no field of " + attribute);
    }

    /**
     * Commissioning wizard: walked page by page (each shows the NE's settings), its date and time
     * page refuses a time server that is no address (shown red, not taken); the location and the
     * time server given reach the NE with the commit.
     */
    @Test
    public void commissioningWizardRefusesABadAddressAndCommitsToTheNe() throws Exception {
        final CommissioningWizard w = (CommissioningWizard) CraftDesktop.open("CommissioningWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the basic setup page", 30, () -> pageOf(m).equals("BASIC_SETUP") || next(w));
        final WorkflowTextfield location = addressField(m, "LOCATION");
        CraftDesktop.await("the NE's location", 30, () -> "Lab rack 3".equals(location.getText()));
        SwingUtilities.invokeAndWait(() -> {
            location.setText("Lab rack 9");
            location.commit();
        });
        CraftDesktop.await("the date and time page", 30, () -> pageOf(m).equals("TIME_DATE") || next(w));
        final WorkflowTextfield server = addressField(m, "TIMESERVER_IP");
        SwingUtilities.invokeAndWait(() -> {
            List<JRadioButton> options = new ArrayList<JRadioButton>();
            for (Component c : all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof JRadioButton) {
                    options.add((JRadioButton) c);
                }
            }
            options.get(2).doClick(); // synchronize to a time protocol server
            server.setText("300.1.2.3");
            server.commit();
        });
        assertEquals(java.awt.Color.red, server.getForeground());
        assertEquals("0.0.0.0", String.valueOf(w.getEngine().get("TIMESERVER_IP")));
        SwingUtilities.invokeAndWait(() -> {
            server.setText("127.0.0.5");
            server.commit();
        });
        commit(w);
        assertEquals("Lab rack 9", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.2.1.1.6.0")));
        // axxEdgeDeviceTimeServerIpAddress.0
        assertEquals("127.0.0.5", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.1.7.4.0")));
        w.dispose();
    }

    /**
     * Commissioning wizard: its alarm suppression page lists the NE's VC12s with their alarm
     * filters (the second's DEG alarms suppressed), its licence page the NE's licensed features;
     * SSF alarms suppressed on the first VC12 reach the NE with the commit.
     */
    @Test
    public void commissioningWizardSuppressesAVc12AlarmOnTheNe() throws Exception {
        final CommissioningWizard w = (CommissioningWizard) CraftDesktop.open("CommissioningWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the alarm suppression page", 60, () -> pageOf(m).equals("ALARM_SUPPRESSION") || next(w));
        final AxxTableModel vc = (AxxTableModel) CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(),
            no.dravivio.client.gui.table.AxxTable.class).getModel();
        CraftDesktop.await("the NE's VC12s", 30, () -> vc.getRowCount() == 2);
        assertEquals("VC12", String.valueOf(vc.getRow(0).get("MoClass")));
        assertEquals("Reported", String.valueOf(vc.getRow(0).get("SsfAlarms")));
        assertEquals("Suppressed", String.valueOf(vc.getRow(1).get("DegAlarms")));
        SwingUtilities.invokeAndWait(() -> vc.setValueAt(new no.dravivio.common.val.AxxEnum(1, "AlarmFilter"), "SsfAlarms", 0));
        CraftDesktop.await("the licence page", 60, () -> pageOf(m).equals("LIC_DOWNLOAD") || next(w));
        final AxxTableModel licences = (AxxTableModel) CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(),
            no.dravivio.client.gui.table.AxxTable.class).getModel();
        CraftDesktop.await("the NE's licensed features", 60, () -> licences.getRowCount() > 0);
        commit(w);
        // axxEdgeAlarmReportingVc12Filter.1.1.1.1.1.1.1: "0" with bit 2 (SSF) set
        assertEquals("4", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.11.7.1.4.1.1.1.1.1.1.1")));
        w.dispose();
    }

    /**
     * MCN wizard: an OSPF area added with Add Row on its OSPF page, its area id (editable in the
     * new row) and metric given, is made on the NE by the commit.
     */
    @Test
    public void mcnWizardAddsAnOspfAreaToTheNe() throws Exception {
        final MCNWizard w = (MCNWizard) CraftDesktop.open("MCNWizard", "views:single,onClose:dispose");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the OSPF page", 60, () -> pageOf(m).equals("OSPF_SETTINGS") || next(w));
        CraftDesktop.await("the NE's router id", 30, () -> "10.0.0.1".equals(addressField(m, "ROUTERID").getText()));
        final AxxFormTable areas = onPage(w, AxxFormTable.class);
        SwingUtilities.invokeAndWait(() -> {
            int row = clickRowButton(areas, "Add Row");
            AxxTableModel rows = (AxxTableModel) areas.getTable().getModel();
            assertTrue(areas.getTable().isCellEditable(row, rows.getColumnIndex("AreaId")));
            rows.setValueAt(new no.dravivio.im.common.IPAddress("0.0.0.5"), "AreaId", row);
            rows.setValueAt(Long.valueOf(7), "Metric", row);
        });
        commit(w);
        // axxEdgeDcnOspfAreaStubMetric.0.0.0.5
        assertEquals("7", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.8.9.1.4.0.0.0.5")));
        w.dispose();
        AxxMBTableMBean table = (AxxMBTableMBean) MgtUtil.getInstance().getMBeanProxy(
            new MOID("no.dravivio.mgt.AxxMBTable", "OspfArea.Ospf.ip", ROOT.getResourceId()));
        for (MOID row : table.getRows()) {
            table.deleteRow(row); // no areas again: the MCN wizard tests count on none
        }
    }

    /**
     * Commissioning wizard, basic setup: a UMA user added with Add Row (name, password and
     * category given in the new row) is made on the NE by the commit.
     */
    @Test
    public void commissioningWizardAddsAnNeUser() throws Exception {
        final CommissioningWizard w = basicSetupPage();
        final AxxFormTable users = onPage(w, AxxFormTable.class);
        SwingUtilities.invokeAndWait(() -> {
            int row = clickRowButton(users, "Add Row");
            AxxTableModel rows = (AxxTableModel) users.getTable().getModel();
            rows.setValueAt("operator1", "Username", row);
            rows.setValueAt("secret12", "Password", row);
            rows.setValueAt(new no.dravivio.common.val.AxxEnum(no.dravivio.il.uma.UmaClient.OPERATOR), "Category", row);
        });
        // the added row's Id shown by its label
        AxxTableModel rows = (AxxTableModel) users.getTable().getModel();
        assertTrue(rows.getRow(rows.getRowIndex("Username", "operator1")).get("Id") instanceof GUIMOID);
        commit(w);
        assertTrue(umaUsers().contains("operator1"));
        w.dispose();
    }

    /**
     * Commissioning wizard, basic setup: a UMA user of the NE deleted with Delete Row is removed
     * from the NE by the commit.
     */
    @Test
    public void commissioningWizardDeletesAnNeUser() throws Exception {
        no.dravivio.il.uma.UmaClient.getClient(CraftDesktop.NE_IP).addUser("observer1", "secret12", no.dravivio.il.uma.UmaClient.OBSERVER, false);
        final CommissioningWizard w = basicSetupPage();
        final AxxFormTable users = onPage(w, AxxFormTable.class);
        final AxxTableModel rows = (AxxTableModel) users.getTable().getModel();
        SwingUtilities.invokeAndWait(() -> {
            int row = rows.getRowIndex("Username", "observer1");
            users.getTable().setRowSelectionInterval(row, row);
            clickRowButton(users, "Delete Row");
        });
        commit(w);
        assertFalse(umaUsers().contains("observer1"));
        w.dispose();
    }

    /** The commissioning wizard at its basic setup page, once its table shows the NE's UMA users. */
    private static CommissioningWizard basicSetupPage() throws Exception {
        final CommissioningWizard w = commissioningWizardAt("BASIC_SETUP");
        final AxxFormTable users = onPage(w, AxxFormTable.class);
        CraftDesktop.await("the NE's users", 30, () -> users.getTable().getViewText() == null && users.getTable().getRowCount() > 0);
        return w;
    }

    /** The commissioning wizard opened and walked to the page (its activity id). */
    private static CommissioningWizard commissioningWizardAt(String page) throws Exception {
        final CommissioningWizard w = (CommissioningWizard) CraftDesktop.open("CommissioningWizard", "views:single,onClose:dispose");
        CraftDesktop.await("the page " + page, 60, () -> pageOf(w.getModel()).equals(page) || next(w));
        return w;
    }

    /** The first component of the type on the wizard's page shown. */
    static <T extends Component> T onPage(NeWorkflowWizard w, Class<T> type) {
        return CraftDesktop.find((Container) w.getModel().getCurrentItem().getPage().getComponent(), type);
    }

    /** The names of the NE's UMA users (listed over the craft's UMA session). */
    private static List<String> umaUsers() throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object u : no.dravivio.il.uma.UmaClient.getClient(CraftDesktop.NE_IP).listUsers()) {
            names.add(((no.dravivio.il.uma.UmaClient.User) u).getId());
        }
        return names;
    }

    /** Clicks the row button of the form table (its tool tip); the index of the row selected after. */
    static int clickRowButton(AxxFormTable table, String tip) {
        for (Component c : all(table)) {
            if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())) {
                ((AbstractButton) c).doClick();
            }
        }
        return table.getTable().getSelectedRow();
    }

    /**
     * Commissioning wizard: the T0 synchronization source chosen alone (the AXXEDGE's page has no
     * field of it: set in the workflow) is switched to by the NE with the commit, its switch command
     * (manual) sent again with the source.
     */
    @Test
    public void commissioningWizardSwitchesToTheSynchronizationSourceChosen() throws Exception {
        MOID sync = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.Synchronization", null, ROOT.getResourceId()));
        MgtUtil.getInstance().setAttribute(sync, "T0SwitchCommand", new no.dravivio.common.val.AxxEnum(1)); // manual
        final CommissioningWizard w = commissioningWizardAt("SYNCHRONIZATION");
        w.getEngine().set("T0_SWITCH_SOURCE", new no.dravivio.common.val.AxxEnum(2));
        commit(w);
        // axxEdgeDeviceSyncT0CurrentSource.0
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.1.10.1.0")));
        w.dispose();
    }

    /**
     * Commissioning wizard: an alarm severity changed on its alarm configuration page is listed by
     * the summary as the change of the alarm table waiting to be committed.
     */
    @Test
    public void commissioningWizardSummaryListsAnAlarmTableChange() throws Exception {
        final CommissioningWizard w = commissioningWizardAt("ALARM_CONFIGURATION");
        final AxxTableModel alarms = (AxxTableModel) onPage(w, no.dravivio.client.gui.table.AxxTable.class).getModel();
        CraftDesktop.await("the NE's alarm points", 30, () -> alarms.getRowCount() > 0);
        SwingUtilities.invokeAndWait(() -> alarms.setValueAt(new no.dravivio.common.val.AxxEnum(1), "Severity", 0));
        CraftDesktop.await("the summary", 120, () -> pageOf(w.getModel()).equals(WorkflowWizardModel.SUMMARY) || next(w));
        final javax.swing.JEditorPane summary = onPage(w, javax.swing.JEditorPane.class);
        CraftDesktop.await("the alarm table's change in the summary", 30, () -> summary.getText().contains("Severity=1"));
        w.dispose();
    }

    /**
     * Commissioning wizard: its master alarm reporting step shows the NE's master alarm reporting
     * (enabled); cleared there, it is disabled on the NE by the commit.
     */
    @Test
    public void commissioningWizardDisablesTheMasterAlarmReportingOfTheNe() throws Exception {
        final CommissioningWizard w = commissioningWizardAt("MASTER_ALARM_REPORTING");
        final AxxParagraphCheckBox master = onPage(w, AxxParagraphCheckBox.class);
        CraftDesktop.await("the NE's master alarm reporting", 30, () -> master.isSelected());
        SwingUtilities.invokeAndWait(() -> master.getCheckBox().doClick());
        commit(w);
        // axxEdgeDeviceAlarmReporting.0: disabled
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.1.2.1.0")));
        w.dispose();
    }

    /**
     * Commissioning wizard: on its modules page another expected module chosen in the box of slot 4
     * (8xFE for the NE's 8xFE SFP) is the slot's expected module of the workflow, set on the NE by
     * the commit.
     */
    @Test
    public void commissioningWizardSetsTheExpectedModuleChosenOnTheNe() throws Exception {
        final CommissioningWizard w = commissioningWizardAt("MODULE_SETUP");
        final javax.swing.JTabbedPane slots = onPage(w, javax.swing.JTabbedPane.class);
        CraftDesktop.await("the slot tabs", 30, () -> slots.getTabCount() == 4);
        final WorkflowComboBox[] expected = new WorkflowComboBox[1];
        SwingUtilities.invokeAndWait(() -> {
            slots.setSelectedIndex(3);
            for (Component c : all((Container) slots.getSelectedComponent())) {
                if (c instanceof WorkflowComboBox && "EXPECTED_MODULE".equals(((WorkflowComboBox) c).getAttribute())) {
                    expected[0] = (WorkflowComboBox) c;
                }
            }
        });
        assertEquals("8xFE SFP", expected[0].getSelectedItem());
        SwingUtilities.invokeAndWait(() -> expected[0].setSelectedItem("8xFE"));
        CraftDesktop.await("the slot's expected module in the workflow", 30, () ->
            ((no.dravivio.common.val.AxxEnum) w.getEngine().get(slots.getTitleAt(3), "EXPECTED_MODULE")).value() == 9);
        commit(w);
        // axxEdgeModuleExpectedModule.4
        assertEquals("9", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.2.1.1.2.4")));
        w.dispose();
        // the 8xFE SFP expected again, as the other tests have it
        MgtUtil.getInstance().setAttribute(MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.slot.Slot,slot:4," + CraftDesktop.NE_IP + "]"),
            "ExpectedModule", new no.dravivio.common.val.AxxEnum(22));
    }

    /**
     * Commissioning wizard: the modules page of the mapper in slot 3 (2xGE SMAP) shows the NE's config mode; another
     * mode chosen in its box is set on the NE by the commit, and the slot's WANX port follows it (none in mode 2).
     */
    @Test
    public void commissioningWizardSetsAMapperSlotsConfigModeOnTheNe() throws Exception {
        final CommissioningWizard w = commissioningWizardAt("MODULE_SETUP");
        final javax.swing.JTabbedPane slots = onPage(w, javax.swing.JTabbedPane.class);
        CraftDesktop.await("the tab of slot 3", 30, () -> slots.getTabCount() == 4);
        SwingUtilities.invokeAndWait(() -> slots.setSelectedIndex(2));
        final WorkflowComboBox mode = configModeBox((Container) slots.getComponentAt(2));
        CraftDesktop.await("the NE's config mode", 30, () -> "1 WANX".equals(String.valueOf(mode.getSelectedItem())));
        SwingUtilities.invokeAndWait(() -> mode.setSelectedItem("2 WANX"));
        commit(w);
        // axxEdgeEthMapperConfigMode.3
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.6.7.1.2.3")));
        w.dispose();
        final MOID slot = MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.slot.Slot,slot:3," + CraftDesktop.NE_IP + "]");
        CraftDesktop.await("no WANX port in slot 3", 30, () -> !Arrays.toString(MgtUtil.getInstance().getChildren(slot)).contains("wanx:3.3"));
        // mode 1 again, as the other tests have it: the WANX port 3.3 back
        MgtUtil.getInstance().setAttribute(MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.ethernet.MapperConfig,config:3," + CraftDesktop.NE_IP + "]"),
            "Mode", new no.dravivio.common.val.AxxEnum(1));
        CraftDesktop.await("the WANX port 3.3 again", 30, () -> Arrays.toString(MgtUtil.getInstance().getChildren(slot)).contains("wanx:3.3"));
    }

    /** The Config Mode box (SLOT_CONFIG_MODE) of a slot's tab of the modules page, or null. */
    private static WorkflowComboBox configModeBox(Container tab) {
        for (Component c : all(tab)) {
            if (c instanceof WorkflowComboBox && "SLOT_CONFIG_MODE".equals(((WorkflowComboBox) c).getAttribute())) {
                return (WorkflowComboBox) c;
            }
        }
        return null;
    }

    /**
     * The topology editor's free ports start at the NE of the craft (the LinkManager's domain); its
     * menus name the Validate action.
     */
    @Test
    public void topologyEditorShowsTheNesFreePorts() throws Exception {
        DesktopWindow editor = CraftDesktop.open("TopologyEditor", "views:single");
        Set<String> items = new HashSet<String>();
        for (Component c : ((no.dravivio.client.gui.template.CommonWindow) editor).getEditMenu().getMenuComponents()) {
            if (c instanceof javax.swing.JMenuItem) {
                items.add(((javax.swing.JMenuItem) c).getText());
            }
        }
        assertTrue(items.toString(), items.contains("Validate") && !items.contains(null));
        final TreeModel ports = CraftDesktop.find(editor.getContentPane(), PortTree.class).getModel();
        CraftDesktop.await("the NE under the free ports", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                Object root = ports.getRoot();
                for (int i = 0; i < ports.getChildCount(root); i++) {
                    Object n = ports.getChild(root, i);
                    if (n instanceof MOIDTreeNode && ROOT.toString().equals(String.valueOf(((MOIDTreeNode) n).getMOID()))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Cross connects: a port's page lists the VC12 TPs of the NE free for a cross connect; three of
     * them made a protected (SNCP) cross connect with the page's actions (Add, Set B, Set
     * Protection, Commit) are a row of the NE's VC12 table and of the page, and the row deleted
     * (Delete, Commit) is gone from the NE.
     */
    @Test
    public void crossConnectsListTheNesFreeTpsAndMakeAndDeleteAProtectedOne() throws Exception {
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        final XcSearchPanel search = (XcSearchPanel) w.getApplicationContext().get(XcSearchPanel.class);
        searchFirstPort(search, Integer.valueOf(1)); // Point to Point
        final XcPPPanel pp = (XcPPPanel) w.getContentPanel().getPanel();
        // the query's end: the search panel is ready again
        CraftDesktop.await("the free TPs", 60, new CraftDesktop.Condition() {
            public boolean holds() {
                AxxTableModel free = (AxxTableModel) ((XcFreeList) pp.getFreeComponent()).getTable().getModel();
                return search.isEnabled() && free.getRowCount() > 0 && String.valueOf(free.getRow(0).get("Id")).contains("TU12");
            }
        });
        assertNull(CraftDesktop.closeMessage());

        // A on STM-1 1.1, B on E1 2.2, protecting end on STM-1 1.2: the NE's row indexed by A and B
        final ApplicationContext ctx = w.getApplicationContext();
        final XcFreeList free = (XcFreeList) pp.getFreeComponent();
        Thread.sleep(1100); // the server reads the NE's bulk data again a second after its last read (BulkTransfer)
        makeXc(ctx, free, "1/1/1.1.1.3.2", "2/2/1.1.1.1.1", "1/2/1.1.1.3.2");
        final String xc = "1.3.6.1.4.1.7546.1.4.1.2.3.5.1.1.%d.1.1.1.1.1.3.2.2.2.1.1.1.1.1";
        CraftDesktop.await("the cross connect on the NE", 30, () -> NmServer.neGet(CraftDesktop.NE_IP, String.format(xc, 14)) != null);
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, String.format(xc, 10)))); // protected end A
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, String.format(xc, 12)))); // protecting port 1.2
        // the free TPs follow the NE: its ends no longer free (the TU12's XC usage used), free again once it is deleted
        final String usage = "1.3.6.1.4.1.7546.1.4.1.2.3.3.1.4.1.1.1.1.1.3.2";
        final AxxTableModel freeTps = (AxxTableModel) free.getTable().getModel();
        CraftDesktop.await("the free TPs without its ends", 30,
            () -> search.isEnabled() && freeTps.getRowCount() > 0 && rowOf(freeTps, "1/1/1.1.1.3.2") < 0 && rowOf(freeTps, "2/2/1.1.1.1.1") < 0);
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, usage)));
        deleteXc(ctx, pp, "1/1/1.1.1.3.2");
        // committed with text in the Filter (set as typing sets it): the reloaded free TPs are the Filter's, and with
        // the Filter emptied each free TP is listed once
        SwingUtilities.invokeAndWait(() -> { free.setFilterExpression("2/"); freeTps.filterRows(); });
        xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the cross connect gone from the NE", 30, () -> NmServer.neGet(CraftDesktop.NE_IP, String.format(xc, 14)) == null);
        CraftDesktop.await("the free TPs of the Filter", 30, () -> free.getTable().getViewText() == null
            && rowOf(freeTps, "2/2/1.1.1.1.1") >= 0 && rowOf(freeTps, "1/1/1.1.1.3.2") < 0);
        SwingUtilities.invokeAndWait(() -> { free.setFilterExpression(null); freeTps.filterRows(); });
        Set<Object> tps = new HashSet<Object>();
        for (int i = 0; i < freeTps.getRowCount(); i++) {
            assertTrue("listed once: " + freeTps.getRow(i).get("A"), tps.add(freeTps.getRow(i).get("A")));
        }
        CraftDesktop.await("its ends free again", 30,
            () -> search.isEnabled() && rowOf(freeTps, "1/1/1.1.1.3.2") >= 0 && rowOf(freeTps, "2/2/1.1.1.1.1") >= 0);
        assertEquals("1", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, usage)));
    }

    /**
     * Cross connects, VC3: the TU3s of the NE's TUG-3s structured to TU-3 are free TPs of the VC3 page; a cross
     * connect made on two of them (Add, Set B, Commit) uses them on the NE and takes them off the free TPs until it is
     * deleted (Delete, Commit).
     */
    @Test
    public void vc3CrossConnectTakesItsTu3sOffTheFreeTpsUntilDeleted() throws Exception {
        for (String port : new String[] {"1.1", "1.2"}) {
            structureTug3(port + ".1.1.3.0.0", 2); // TU-3
        }
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        final XcSearchPanel search = (XcSearchPanel) w.getApplicationContext().get(XcSearchPanel.class);
        searchFirstPort(search, Integer.valueOf(1)); // Point to Point
        final XcPPPanel pp = (XcPPPanel) w.getContentPanel().getPanel();
        CraftDesktop.await("the search", 60, () -> search.isEnabled());
        SwingUtilities.invokeAndWait(() -> CraftDesktop.find(pp, no.dravivio.client.gui.AxxTabScrollBar.class).setSelectedName("VC3"));
        final XcFreeList free = (XcFreeList) pp.getFreeComponent();
        final AxxTableModel freeTps = (AxxTableModel) free.getTable().getModel();
        CraftDesktop.await("the NE's free TU3s", 60, () -> rowOf(freeTps, "1/1/1.1.3.0.0") >= 0 && rowOf(freeTps, "1/2/1.1.3.0.0") >= 0);

        final ApplicationContext ctx = w.getApplicationContext();
        Thread.sleep(1100); // the server reads the NE's bulk data again a second after its last read (BulkTransfer)
        xcAction(ctx, free, "1/1/1.1.3.0.0", "Add");
        xcAction(ctx, free, "1/2/1.1.3.0.0", "SetB");
        xcAction(ctx, null, null, "Commit");
        // axxEdgeSdhLayerTu3PortSourceXcUsage of the TU3 1.1.1.1.3.0.0: used(2)
        final String usage = "1.3.6.1.4.1.7546.1.4.1.2.3.10.1.4.1.1.1.1.3.0.0";
        CraftDesktop.await("the TU3 used on the NE", 30, () -> "2".equals(String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, usage))));
        CraftDesktop.await("the free TPs without its ends", 30,
            () -> search.isEnabled() && rowOf(freeTps, "1/1/1.1.3.0.0") < 0 && rowOf(freeTps, "1/2/1.1.3.0.0") < 0);
        deleteXc(ctx, pp, "1/1/1.1.3.0.0");
        xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("its ends free again", 30,
            () -> search.isEnabled() && rowOf(freeTps, "1/1/1.1.3.0.0") >= 0 && rowOf(freeTps, "1/2/1.1.3.0.0") >= 0);
        w.dispose(); // the next search of the window starts on its first page (VC12)
        for (String port : new String[] {"1.1", "1.2"}) {
            structureTug3(port + ".1.1.3.0.0", 1); // unstructured, as the other tests have them
        }
    }

    /** Deletes (Delete) the committed cross connect of end A once the page shows it. */
    private static void deleteXc(ApplicationContext ctx, XcPPPanel pp, String a) throws Exception {
        final XcTableModel model = (XcTableModel) pp.getTable().getModel();
        CraftDesktop.await("the cross connect on the page", 30, () -> rowOf(model, a) >= 0 && model.getUserData(rowOf(model, a)) != null);
        Thread.sleep(1100); // the server reads the NE's bulk data again a second after its last read (BulkTransfer)
        SwingUtilities.invokeAndWait(() -> pp.getTable().setRowSelectionInterval(rowOf(model, a), rowOf(model, a)));
        xcAction(ctx, null, null, "Delete");
    }

    /**
     * Cross Connections, Drop & Continue: a D&C made from the free TPs (east A, drop B, west protection) is the NE's
     * row of those ends, and is deleted again; an empty one (no ends) makes no row on the NE.
     */
    @Test
    public void dropAndContinueIsMadeFromTheFreeTpsAndDeleted() throws Exception {
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        final XcSearchPanel search = (XcSearchPanel) w.getApplicationContext().get(XcSearchPanel.class);
        searchFirstPort(search, Integer.valueOf(3)); // Drop & Continue
        final XcDropContinuePanel dc = (XcDropContinuePanel) w.getContentPanel().getPanel();
        final XcFreeList free = (XcFreeList) dc.getFreeComponent();
        final AxxTableModel freeTps = (AxxTableModel) free.getTable().getModel();
        CraftDesktop.await("the free TPs", 60, () -> search.isEnabled() && rowOf(freeTps, "2/4/1.1.1.1.1") >= 0);
        assertNull(CraftDesktop.closeMessage());

        final ApplicationContext ctx = w.getApplicationContext();
        makeXc(ctx, free, "1/1/1.1.1.5.1", "2/4/1.1.1.1.1", "1/2/1.1.1.5.1");
        final String row = "1.3.6.1.4.1.7546.1.4.1.2.3.5.7.1.%d.1.1.1.1.1.5.1.2.4.1.1.1.1.1";
        CraftDesktop.await("the D&C on the NE", 30, () -> NmServer.neGet(CraftDesktop.NE_IP, String.format(row, 14)) != null);
        assertEquals("2", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, String.format(row, 12)))); // west on port 1.2
        final XcTableModel model = (XcTableModel) dc.getTable().getModel();
        CraftDesktop.await("the D&C on the page", 30,
            () -> rowOf(model, "1/1/1.1.1.5.1") >= 0 && model.getUserData(rowOf(model, "1/1/1.1.1.5.1")) != null);
        assertEquals("Unidirectional add", String.valueOf(model.getRow(rowOf(model, "1/1/1.1.1.5.1")).get("DcType")));
        SwingUtilities.invokeAndWait(() -> dc.getTable().setRowSelectionInterval(rowOf(model, "1/1/1.1.1.5.1"), rowOf(model, "1/1/1.1.1.5.1")));
        xcAction(ctx, null, null, "Delete");
        xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the D&C gone from the NE", 30, () -> NmServer.neGet(CraftDesktop.NE_IP, String.format(row, 14)) == null);

        // a row without ends: refused, no row of index 0 on the NE
        CraftDesktop.await("the D&C gone from the page", 30, () -> search.isEnabled() && rowOf(model, "1/1/1.1.1.5.1") < 0);
        SwingUtilities.invokeAndWait(() -> free.getTable().clearSelection());
        xcAction(ctx, null, null, "Add");
        xcAction(ctx, null, null, "Commit");
        CraftDesktop.await("the NE's refusal shown", 30, () -> CraftDesktop.closeMessage() != null);
        assertNull(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.3.5.7.1.14.0.0.0.0.0.0.0.0.0.0.0.0.0.0"));
    }

    /**
     * Cross Connections, Ethernet over SDH: the search of the mapper's WANX port 3.3 lists the VC12 channels of its VC
     * group with the NE's WAN cross connect (channel 1); a free TU12 added (Add) to the next free channel and committed
     * is the NE's row of both ends, used and off the free TPs; deleted (Delete, Commit) the row is gone, both free.
     */
    @Test
    public void ethernetOverSdhMakesAndDeletesAWanCrossConnect() throws Exception {
        // axxEdgeSdhXcTu12Vc12WanRowStatus of channel 2 (3.3.1.1.1.1.2) and the TU12 1.1.1.1.1.7.3; their XC usages
        final ContentWindow w = AxxconnectToolsJobsTest.wanCrossConnectMadeAndDeleted(CraftDesktop.NE_IP, 50, "3/3/1.1.1.1.2",
            "1/1/1.1.1.7.3", "1.3.6.1.4.1.7546.1.4.1.2.3.5.8.1.13.3.3.1.1.1.1.2.1.1.1.1.1.7.3",
            "1.3.6.1.4.1.7546.1.4.1.2.3.3.1.4.1.1.1.1.1.7.3", "1.3.6.1.4.1.7546.1.4.1.2.6.9.1.9.3.3.1.1.1.1.2");
        final XcTableModel model = (XcTableModel) ((WANPanel) w.getContentPanel().getPanel()).getTable().getModel();
        assertEquals("1/1/1.1.1.7.2", String.valueOf(model.getRow(rowOf(model, "3/3/1.1.1.1.1")).get("B")));
        w.dispose();
    }

    /**
     * Cross connects, the search panel of the server's client (made as there, with its NE combo: the licensed client
     * can't start here), its type combo hidden: the NE chosen loads its types and the ports of the first.
     */
    @Test
    public void xcSearchWithTheTypeComboHiddenLoadsThePortsOfTheNeChosen() throws Exception {
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        java.lang.reflect.Field system = MgtUtil.class.getDeclaredField("system");
        system.setAccessible(true);
        system.setInt(null, MgtUtil.SYSTEM_NM);
        final XcSearchPanel search;
        try {
            search = new XcSearchPanel("Cross Connections", "", null, w.getApplicationContext());
        } finally {
            system.setInt(null, MgtUtil.SYSTEM_CRAFT);
        }
        SwingUtilities.invokeAndWait(() -> {
            search.setTypeComboVisible(false);
            search.setNe(ROOT);
        });
        CraftDesktop.await("the NE's ports", 60, () -> {
            for (Component c : all(search)) {
                if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0 && ((JComboBox) c).getItemAt(0) instanceof PortInfo) {
                    return true;
                }
            }
            return false;
        });
        w.dispose();
    }

    /**
     * Searches the cross connects of the type (when given) on the search panel's first port, once its ports are there
     * (a type chosen loads its ports again: the search waits for the new ones).
     */
    static void searchFirstPort(XcSearchPanel search, Integer type) throws Exception {
        final Object[] before = new Object[1];
        CraftDesktop.await("the search of the first port", 30, () -> {
            final boolean[] searched = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                JComboBox types = null;
                JComboBox ports = null;
                for (Component c : all(search)) {
                    if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0) {
                        types = ((JComboBox) c).getItemAt(0) instanceof Integer ? (JComboBox) c : types;
                        ports = ((JComboBox) c).getItemAt(0) instanceof PortInfo ? (JComboBox) c : ports;
                    }
                }
                if (types != null && ports != null && type != null && !type.equals(types.getSelectedItem())) {
                    before[0] = ports.getItemAt(0);
                    types.setSelectedItem(type);
                } else if (ports != null && ports.getItemAt(0) != before[0]) {
                    ports.setSelectedIndex(0);
                    for (Component c : all(search)) {
                        if (c instanceof JButton && !(c.getParent() instanceof JComboBox)) {
                            ((JButton) c).doClick();
                        }
                    }
                    searched[0] = true;
                }
            });
            return searched[0];
        });
    }

    /** Adds a row of the free TPs A, B and protection (Add, Set B, Set Protection) and commits it. */
    private static void makeXc(ApplicationContext ctx, XcFreeList free, String a, String b, String protection) throws Exception {
        xcAction(ctx, free, a, "Add");
        xcAction(ctx, free, b, "SetB");
        xcAction(ctx, free, protection, "SetProtection");
        xcAction(ctx, null, null, "Commit");
    }

    /** Selects the free TP (when given) and runs the enabled action of the window, as its button does. */
    static void xcAction(ApplicationContext ctx, XcFreeList free, String tp, String action) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (free != null) {
                int i = rowOf((AxxTableModel) free.getTable().getModel(), tp);
                free.getTable().setRowSelectionInterval(i, i);
            }
            assertTrue(action + " enabled", ctx.getAction(action).isEnabled());
            ctx.getAction(action).actionPerformed(new ActionEvent(ctx, ActionEvent.ACTION_PERFORMED, action));
        });
    }

    /** The row of the model whose A end is the TP, or -1. */
    static int rowOf(AxxTableModel m, String tp) {
        for (int i = 0; i < m.getRowCount(); i++) {
            if (tp.equals(String.valueOf(m.getRow(i).get("A")))) {
                return i;
            }
        }
        return -1;
    }

    /** NE user management lists the NE's users; a user added and deleted is so on the NE. */
    @Test
    public void userManagementAddsAndDeletesAUserOnTheNe() throws Exception {
        final UserManagement w = (UserManagement) CraftDesktop.open("UserManagement", "views:single");
        final JList users = CraftDesktop.find(w.getContentPane(), JList.class);
        CraftDesktop.await("the NE's users", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return users.getModel().getSize() > 0;
            }
        });
        assertEquals("admin", String.valueOf(users.getModel().getElementAt(0)));
        assertTrue(w.addCallback.newUser("bob", "secret".toCharArray()));
        assertEquals(Arrays.asList("bob", "admin"), neUsers()); // in the NE's order (name length first)
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                users.setSelectedIndex(1);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                w.delete();
            }
        });
        answerWithOk("the question");
        CraftDesktop.await("bob deleted", 10, new CraftDesktop.Condition() {
            public boolean holds() {
                try {
                    return neUsers().equals(Arrays.asList("admin"));
                } catch (Exception e) {
                    return false; // the deleted row was listed just before it went
                }
            }
        });
    }

    /**
     * NE user management: a user added under the name of a user the NE has (admin) is refused, the
     * window says so, and the NE's admin keeps its role.
     */
    @Test
    public void userManagementRefusesAUserTheNeHas() throws Exception {
        final UserManagement w = (UserManagement) CraftDesktop.open("UserManagement", "views:single");
        final JList users = CraftDesktop.find(w.getContentPane(), JList.class);
        CraftDesktop.await("the NE's users", 30, () -> users.getModel().getSize() > 0);
        assertFalse(w.addCallback.newUser("admin", "secret".toCharArray()));
        final Object[] message = new Object[1];
        CraftDesktop.await("the refusal", 10, () -> (message[0] = CraftDesktop.closeMessage()) != null);
        assertTrue(String.valueOf(message[0]), String.valueOf(message[0]).startsWith("Unable to create new user!"));
        // axxEdgeUserRole.admin: admin(4)
        assertEquals("4", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.12.1.1.3.5.97.100.109.105.110")));
    }

    /** NE user management: the user chosen in the list with the arrow keys is loaded into the settings. */
    @Test
    public void userManagementShowsTheUserChosenWithTheKeyboard() throws Exception {
        final UserManagement w = (UserManagement) CraftDesktop.open("UserManagement", "views:single");
        final JList users = CraftDesktop.find(w.getContentPane(), JList.class);
        final AxxAttributePanel settings = CraftDesktop.find(w.getContentPane(), AxxAttributePanel.class);
        CraftDesktop.await("the NE's users", 30, () -> users.getModel().getSize() > 0);
        assertTrue(w.addCallback.newUser("carol", "secret".toCharArray()));
        try {
            CraftDesktop.await("carol shown", 10, () -> "carol".equals(shownUser(settings)));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    users.getActionMap().get("selectPreviousRow").actionPerformed(
                        new java.awt.event.ActionEvent(users, java.awt.event.ActionEvent.ACTION_PERFORMED, "selectPreviousRow"));
                }
            });
            final String chosen = String.valueOf(users.getSelectedValue());
            assertFalse("carol".equals(chosen));
            CraftDesktop.await(chosen + " shown", 10, () -> chosen.equals(shownUser(settings)));
        } finally {
            MOID um = IMLookup.queryOne(new MOID("no.dravivio.im.tech.security.UserManagement", null, ROOT.getResourceId()));
            AxxMBTableMBean table = (AxxMBTableMBean) MgtUtil.getInstance().getMBeanProxy(
                ((AttRef) MgtUtil.getInstance().getAttribute(um, "User")).getMoid());
            for (MOID row : table.getRows()) {
                if ("carol".equals(String.valueOf(MgtUtil.getInstance().getAttribute(row, "UserName")))) {
                    table.deleteRow(row);
                }
            }
        }
    }

    /** The name of the user the settings panel shows, null if none. */
    private static String shownUser(AxxAttributePanel settings) {
        try {
            MOID shown = settings.getMOID();
            return shown == null ? null : String.valueOf(MgtUtil.getInstance().getAttribute(shown, "UserName"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits for a question (an option pane) to show and answers it with OK. */
    private static void answerWithOk(String question) throws Exception {
        CraftDesktop.await(question, 10, () -> {
            for (java.awt.Window d : java.awt.Window.getWindows()) {
                JOptionPane q = d.isShowing() ? CraftDesktop.find((Container) d, JOptionPane.class) : null;
                if (q != null) {
                    q.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                    return true;
                }
            }
            return false;
        });
    }

    /** The names of the NE's users (its user table read through the server). */
    private static List<String> neUsers() throws Exception {
        MOID um = IMLookup.queryOne(new MOID("no.dravivio.im.tech.security.UserManagement", null, ROOT.getResourceId()));
        MOID table = ((AttRef) MgtUtil.getInstance().getAttribute(um, "User")).getMoid();
        List<String> names = new ArrayList<String>();
        for (MOID row : ((AxxMBTableMBean) MgtUtil.getInstance().getMBeanProxy(table)).getRows()) {
            names.add(String.valueOf(MgtUtil.getInstance().getAttribute(row, "UserName")));
        }
        return names;
    }

    /** The VLAN dialog's GVRP page shows the bridge's GVRP setting and its ports from the NE. */
    @Test
    public void vlanDialogShowsTheBridgesGvrp() throws Exception {
        final VLANDialog w = (VLANDialog) CraftDesktop.open("VLANDialog", "views:single");
        final GVRPPanel gvrp = (GVRPPanel) w.getApplicationContext().get("GVRP");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w.getContentPanel().showComponent(gvrp);
            }
        });
        CraftDesktop.await("the GVRP ports", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return gvrp.getTable().getModel().getRowCount() == 2;
            }
        });
        JComboBox combo = CraftDesktop.find(gvrp.getToolbar(), JComboBox.class);
        assertEquals("Disabled", String.valueOf(combo.getSelectedItem()));
    }

    /** VLAN dialog, Open of a file that isn't there: refused, the GVRP page keeps the NE's ports. */
    @Test
    public void vlanDialogOpenOfAMissingFileKeepsTheRows() throws Exception {
        final VLANDialog w = (VLANDialog) CraftDesktop.open("VLANDialog", "views:single");
        final GVRPPanel gvrp = (GVRPPanel) w.getApplicationContext().get("GVRP");
        final AxxTableModel ports = (AxxTableModel) gvrp.getTable().getModel();
        CraftDesktop.await("the GVRP ports", 30, () -> ports.getRowCount() == 2);
        final String missing = Files.createTempDirectory("vlan").resolve("settings.xml").toString();
        final Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((no.dravivio.client.gui.template.IFileOperations) w.getApplicationContext()
                    .get(no.dravivio.client.gui.template.IFileOperations.class)).open(missing);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        assertTrue(failed[0] instanceof java.io.IOException);
        assertEquals(2, ports.getRowCount());
        w.dispose();
    }

    /**
     * VLAN dialog: a port's GVRP status chosen in its table cell (the enum combo editor) reaches
     * the NE with Commit.
     */
    @Test
    public void vlanDialogSetsAPortsGvrpStatusOnTheNe() throws Exception {
        final VLANDialog w = (VLANDialog) CraftDesktop.open("VLANDialog", "views:single");
        final GVRPPanel gvrp = (GVRPPanel) w.getApplicationContext().get("GVRP");
        SwingUtilities.invokeAndWait(() -> w.getContentPanel().showComponent(gvrp));
        final AxxTableModel ports = (AxxTableModel) gvrp.getTable().getModel();
        CraftDesktop.await("the GVRP ports", 30, () -> ports.getRowCount() == 2);
        SwingUtilities.invokeAndWait(() -> {
            int row = "33".equals(String.valueOf(ports.getRow(0).get("BridgePort"))) ? 0 : 1;
            int column = gvrp.getTable().convertColumnIndexToView(ports.getColumnIndex("GvrpStatus"));
            // editing starts on Enter, as a key press in the cell does
            assertTrue(gvrp.getTable().editCellAt(row, column,
                new KeyEvent(gvrp.getTable(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
            ((JComboBox) gvrp.getTable().getEditorComponent()).setSelectedItem("Disabled");
            gvrp.commit();
        });
        // axxEdgeBridgeGvrpPortStatus.33: disabled(2)
        CraftDesktop.await("the port's GVRP status on the NE", 30,
            () -> "2".equals(String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.7.11.1.2.33"))));
    }

    /**
     * VLAN dialog Properties: a new GVRP maximum applied with OK (the reset warning and the
     * restart question answered yes) is the NE's, and the NE is told to restart.
     */
    @Test
    public void vlanPropertiesApplyANewGvrpMaximumOnTheNe() throws Exception {
        CallbackDialog.lastInstance = null;
        final VLANDialog w = (VLANDialog) CraftDesktop.open("VLANDialog", "views:single");
        SwingUtilities.invokeLater(() -> w.showProperties());
        final List<Component> sheet = new ArrayList<Component>();
        CraftDesktop.await("the Maximum Entries page", 30, () -> {
            for (java.awt.Window d : java.awt.Window.getWindows()) {
                if (d.isShowing() && CraftDesktop.find((Container) d, MaxEntriesPage.class) != null) {
                    sheet.addAll(all(d));
                }
            }
            return !sheet.isEmpty();
        });
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : sheet) {
                if (c instanceof JSlider && ((JSlider) c).getMaximum() == 3999) {
                    ((JSlider) c).setValue(500); // GVRP
                }
            }
        });
        SwingUtilities.invokeLater(() -> {
            for (Component c : sheet) {
                if (c instanceof JButton && "OK".equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
        answerWithOk("the reset warning");
        CraftDesktop.await("the restart question", 30, () -> CallbackDialog.lastInstance != null);
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all(CallbackDialog.lastInstance.getContentPane())) {
                if (c instanceof JButton && "Yes".equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                }
            }
        });
        // axxEdgeBridgeGvrpVlanMaxEntriesAfterReset.0
        assertEquals("500", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.7.7.0")));
        // axxEdgeDeviceRestartHardRestart.0: restart(1)
        CraftDesktop.await("the NE's restart", 30,
            () -> "1".equals(String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.1.4.7.0"))));
    }

    /**
     * Software download's SFTP panel (the destination of an NE served by SFTP) shows the settings
     * and the state of the embedded SSH daemon; Save of the window writes its settings, which
     * (re)starts the daemon.
     */
    @Test
    public void sftpPanelShowsAndStartsTheSshDaemon() throws Exception {
        final SoftwareDownload w = (SoftwareDownload) CraftDesktop.open("SoftwareDownload", "views:single");
        CraftDesktop.await("the NE's destinations", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                JList l = CraftDesktop.find(w.getDestinationPanel(), JList.class);
                return l.getModel().getSize() > 0 && l.getSelectedIndex() == 0;
            }
        });
        w.getDestinationPanel().setModules(null, DestinationPanel.SFTP);
        final SSHDServerPanel[] sftp = new SSHDServerPanel[1];
        CraftDesktop.await("the SFTP panel", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                sftp[0] = CraftDesktop.find(w.getContentPane(), SSHDServerPanel.class);
                return sftp[0] != null && sftp[0].isShowing();
            }
        });
        assertEquals(0, sftp[0].getServerStatus()); // started by a transfer or a save
        AxxTableModel settings = (AxxTableModel) CraftDesktop.find(sftp[0], AxxAttributePanel.class).getTable().getModel();
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < settings.getRowCount(); i++) {
            shown.add(settings.getValueAt(i, 0) + "=" + settings.getValueAt(i, 1));
        }
        assertTrue(shown.toString(), shown.contains("ListenInterfacePort=13179"));

        SwingUtilities.invokeAndWait(() -> w.getApplicationContext().getAction("Save")
            .actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, "Save")));
        CraftDesktop.await("the daemon started", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return sftp[0].getServerStatus() == 1;
            }
        });
        new java.net.Socket("127.0.0.1", 13179).close();
        ((SFTPMBean) MgtUtil.getInstance().getMBeanProxy("no.dravivio.ssh.SFTP")).terminateImplementation();
        sftp[0].refresh();
        assertEquals(0, sftp[0].getServerStatus());
    }

    /**
     * OMS.LAG on the LAG root creates the LAG with the next free index on the NE (66: LAG 65 is
     * there) and, on that LAG, deletes it (its RowStatus column goes).
     */
    @Test
    public void lagIsCreatedAndDeletedOnTheNe() throws Exception {
        final String status = "1.3.6.1.4.1.7546.1.4.1.2.7.12.1.2.66"; // axxEdgeBridgeLagRowStatus.66
        lagCommand("create", "MOID[no.dravivio.im.tech.bridge.LAGRoot,lagRoot," + CraftDesktop.NE_IP + "]", status, true);
        assertEquals(1, NmServer.neGet(CraftDesktop.NE_IP, status).toInt());
        lagCommand("delete", "MOID[no.dravivio.im.tech.bridge.LAG,axxEdgeBridgeLagEntry:66," + CraftDesktop.NE_IP + "]",
            status, false);
    }

    /**
     * Runs "OMS.LAG(command:..., moid:...)" on the event thread, as the tree's popup menu does, and
     * waits until the NE has the value (or has none); an error dialog of the command fails the test.
     */
    private static void lagCommand(final String command, final String moid, final String oid, final boolean present)
            throws Exception {
        SwingUtilities.invokeLater(() -> no.dravivio.client.gui.action.CommandManager.getInstance().execute(
            "OMS.LAG(command:" + command + ",moid:'" + moid + "')", no.dravivio.client.gui.ApplicationManager.getInstance()));
        CraftDesktop.await("OMS.LAG " + command + " on the NE", 30, () -> {
            Object error = CraftDesktop.closeMessage();
            if (error != null) {
                throw new AssertionError(error);
            }
            return (NmServer.neGet(CraftDesktop.NE_IP, oid) != null) == present;
        });
    }

    /**
     * OMS.NIM on a TU12 makes its non-intrusive monitor on the NE (the TU12's row of the NIM table,
     * expected path trace "NIMTrace") and deletes it again; the TU12 had none (the sim's is on 1.2).
     * The TU12's NIM child in the model comes and goes with it.
     */
    @Test
    public void nimOfATu12IsCreatedAndDeletedOnTheNe() throws Exception {
        final String tu12 = "MOID[no.dravivio.im.AXXEDGE.sdh.TU12,tu12:1.1.1.1.1.1.2," + CraftDesktop.NE_IP + "]";
        final String nim = "1.3.6.1.4.1.7546.1.4.1.2.3.6.1.1.%d.1.1.1.1.1.1.2"; // axxEdgeSdhNimTu12Entry
        MgtUtil.getInstance().getMgtService().queryMBeans(MOID.createMOID(tu12)); // loaded, as the tree shows it
        for (String command : new String[] {"create", "delete"}) {
            SwingUtilities.invokeLater(() -> no.dravivio.client.gui.action.CommandManager.getInstance().execute(
                "OMS.NIM(command:" + command + ",moid:'" + tu12 + "')", no.dravivio.client.gui.ApplicationManager.getInstance()));
            CraftDesktop.await("OMS.NIM " + command + " on the NE", 30, () -> {
                Object error = CraftDesktop.closeMessage();
                if (error != null) {
                    throw new AssertionError(error);
                }
                return (NmServer.neGet(CraftDesktop.NE_IP, String.format(nim, 9)) != null) == command.equals("create");
            });
            if (command.equals("create")) {
                assertEquals(1, NmServer.neGet(CraftDesktop.NE_IP, String.format(nim, 9)).toInt()); // active
                assertEquals("NIMTrace", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, String.format(nim, 5))));
            }
            // the NIM below the TU12 in the model after the create, none after the delete (NIMSynchLoader, as the
            // management tree asks)
            assertEquals(command.equals("create") ? "[MOID[no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor,<TU12>nim:1.1.1.1.1.1.2,"
                + CraftDesktop.NE_IP + "]]" : "[]", String.valueOf(MgtUtil.getInstance().getMgtService().queryMBeans(
                new no.dravivio.mgt.query.QueryPath(new no.dravivio.mgt.query.QueryPathElement[] {
                    new no.dravivio.mgt.query.QueryPathElement("AXXRelation", "parent", "child", MOID.createMOID(tu12), null),
                    new no.dravivio.mgt.query.QueryPathElement(null, null, null, MOID.NULL, null)}))));
        }
    }

    /**
     * Topology discovery wizard: the NE checked on its scope page, the next page shows the
     * discovery's progress for it.
     */
    @Test
    public void topologyDiscoveryWizardShowsTheProgressOfTheScope() throws Exception {
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = (no.dravivio.client.gui.wizard.WorkflowWizardDialog)
            CraftDesktop.run("TopologyDiscoveryWizard.Run(views:single,onClose:dispose)");
        final WorkflowWizardModel m = w.getModel();
        toTheDiscoveryOfTheNe(w);
        final no.dravivio.client.gui.feedback.ProcessFeedbackPanel progress = CraftDesktop.find(
            (Container) m.getCurrentItem().getPage().getComponent(), no.dravivio.client.gui.feedback.ProcessFeedbackPanel.class);
        CraftDesktop.await("the NE's progress", 60, () -> progress.getTable().getModel().getRowCount() > 0);
        w.dispose();
    }

    /**
     * Topology discovery wizard by path trace: the NE's STM-1 ports, whose path traces show them
     * linked to each other, are the link it finds.
     */
    @Test
    public void topologyDiscoveryByPathTraceFindsTheLinkOfThePortsWhoseTracesMatch() throws Exception {
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = toTheLinksFoundByPathTrace();
        final WorkflowWizardModel m = w.getModel();
        final AxxTableModel links = (AxxTableModel) CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(),
            no.dravivio.client.gui.table.AxxTable.class).getModel();
        CraftDesktop.await("the link found", 30, () -> links.getRowCount() > 0);
        assertEquals(1, links.getRowCount());
        assertEquals(new HashSet<String>(Arrays.asList("sdh:1.1", "sdh:1.2")), new HashSet<String>(Arrays.asList(
            ((MOID) links.getRow(0).get("APort")).getObjectId().getId(), ((MOID) links.getRow(0).get("ZPort")).getObjectId().getId())));
        w.dispose();
    }

    /**
     * Topology editor: the link found by path trace, added by the wizard's Finish, comes into the
     * editor's links; a click on its row gives the problem panel the link's problems and returns.
     */
    @Test
    public void selectingADiscoveredLinkShowsItsProblems() throws Exception {
        final ApplicationContext ctx = CraftDesktop.open("TopologyEditor", "views:single").getApplicationContext();
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = toTheLinksFoundByPathTrace();
        CraftDesktop.await("the finish", 30, () -> click(w, "Finish") || next(w));
        CraftDesktop.await("the commit", 30, () -> click(w, "Close"));
        final javax.swing.JTable links = (javax.swing.JTable) ctx.get(no.dravivio.client.appl.topologyeditor.cmd.ValidateLinkAction.ValidateTable);
        CraftDesktop.await("the link in the editor", 60, () -> links.getRowCount() == 1);
        final boolean[] returned = new boolean[1];
        SwingUtilities.invokeLater(() -> {
            java.awt.Rectangle r = links.getCellRect(0, 0, true);
            for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED}) {
                links.dispatchEvent(new java.awt.event.MouseEvent(links, id, System.currentTimeMillis(),
                    java.awt.event.InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
            returned[0] = true;
        });
        CraftDesktop.await("the selection handled", 30, () -> returned[0]);
        MOID link = (MOID) ((no.dravivio.client.gui.table.AxxUserDataTableModel) links.getModel()).getUserData(0);
        assertEquals(no.dravivio.im.common.problem.ProblemHelper.findProblems(link).size(),
            ((no.dravivio.client.appl.topologyeditor.ProblemPanel) ctx.get("TOPOLOGY_PROBLEM_PANEL")).getTable().getRowCount());
    }

    /**
     * Topology discovery wizard, scope page: a click on the NE, which the page shows disabled for OSPF (the stand-in
     * has neither feature of that discovery: axxmetro, ipun), leaves it unchecked; after Back and Path Trace the page
     * shows it enabled, and a click checks it.
     */
    @Test
    public void scopeOfDiscoveryClickOnADisabledNeLeavesItUnchecked() throws Exception {
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = (no.dravivio.client.gui.wizard.WorkflowWizardDialog)
            CraftDesktop.run("TopologyDiscoveryWizard.Run(views:single,onClose:dispose)");
        final WorkflowWizardModel m = w.getModel();
        for (String type : new String[] {"OSPF", "Path Trace"}) {
            CraftDesktop.await("the type page", 30, () -> pageOf(m).equals("DISCOVERY_TYPE") || (type.equals("OSPF") ? next(w) : click(w, "< Back") && false));
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : all((Container) m.getCurrentItem().getPage().getComponent())) {
                    if (c instanceof JRadioButton && type.equals(((JRadioButton) c).getText())) {
                        ((JRadioButton) c).doClick();
                    }
                }
            });
            CraftDesktop.await("the scope page", 30, () -> pageOf(m).equals("START_SCOPE") || next(w));
            final no.dravivio.client.appl.topologyeditor.wizard.pages.ScopePage page =
                (no.dravivio.client.appl.topologyeditor.wizard.pages.ScopePage) m.getCurrentItem().getPage();
            CraftDesktop.await("the scope read", 30, () -> !page.isAdjusting);
            final javax.swing.JTree tree = CraftDesktop.find((Container) page.getComponent(), javax.swing.JTree.class);
            final no.dravivio.client.gui.tree.CheckedMOIDTreeNode[] ne = new no.dravivio.client.gui.tree.CheckedMOIDTreeNode[1];
            CraftDesktop.await("the NE's node", 30, () -> {
                SwingUtilities.invokeAndWait(() -> {
                    Object root = tree.getModel().getRoot();
                    for (java.util.Enumeration e = ((javax.swing.tree.DefaultMutableTreeNode) root).depthFirstEnumeration(); e.hasMoreElements();) {
                        Object n = e.nextElement();
                        if (n instanceof no.dravivio.client.gui.tree.CheckedMOIDTreeNode && ROOT.toString().equals(String.valueOf(((MOIDTreeNode) n).getMOID()))) {
                            ne[0] = (no.dravivio.client.gui.tree.CheckedMOIDTreeNode) n;
                        }
                    }
                });
                return ne[0] != null;
            });
            assertEquals(type, type.equals("Path Trace"), ne[0].isEnabled());
            SwingUtilities.invokeAndWait(() -> {
                javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(ne[0].getPath());
                tree.makeVisible(path);
                java.awt.Rectangle r = tree.getPathBounds(path);
                tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    0, r.x + 2, r.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
            });
            assertEquals(type, type.equals("Path Trace"), ne[0].isChecked());
        }
        w.dispose();
    }

    /** Opens the topology discovery wizard and walks it by path trace, the NE checked, to the links found. */
    private static no.dravivio.client.gui.wizard.WorkflowWizardDialog toTheLinksFoundByPathTrace() throws Exception {
        final no.dravivio.client.gui.wizard.WorkflowWizardDialog w = (no.dravivio.client.gui.wizard.WorkflowWizardDialog)
            CraftDesktop.run("TopologyDiscoveryWizard.Run(views:single,onClose:dispose)");
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the type page", 30, () -> pageOf(m).equals("DISCOVERY_TYPE") || next(w));
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : all((Container) m.getCurrentItem().getPage().getComponent())) {
                if (c instanceof JRadioButton && "Path Trace".equals(((JRadioButton) c).getText())) {
                    ((JRadioButton) c).doClick();
                }
            }
        });
        toTheDiscoveryOfTheNe(w);
        CraftDesktop.await("the links page", 60, () -> pageOf(m).equals("EDIT_TOPOLOGY") || next(w));
        return w;
    }

    /** Walks the topology discovery wizard through its scope page, the NE checked, to the discovery page. */
    private static void toTheDiscoveryOfTheNe(final no.dravivio.client.gui.wizard.WorkflowWizardDialog w) throws Exception {
        final WorkflowWizardModel m = w.getModel();
        CraftDesktop.await("the scope page", 30, () -> pageOf(m).equals("START_SCOPE") || next(w));
        final javax.swing.JTree tree = CraftDesktop.find((Container) m.getCurrentItem().getPage().getComponent(), javax.swing.JTree.class);
        CraftDesktop.await("the NE checked", 30, () -> {
            final boolean[] checked = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                javax.swing.tree.DefaultTreeModel t = (javax.swing.tree.DefaultTreeModel) tree.getModel();
                for (java.util.Enumeration e = ((javax.swing.tree.DefaultMutableTreeNode) t.getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
                    Object n = e.nextElement();
                    if (n instanceof no.dravivio.client.gui.tree.CheckedMOIDTreeNode
                        && ROOT.toString().equals(String.valueOf(((MOIDTreeNode) n).getMOID()))) {
                        ((no.dravivio.client.gui.tree.CheckedMOIDTreeNode) n).setChecked(true);
                        t.nodeChanged((javax.swing.tree.TreeNode) n);
                        checked[0] = true;
                    }
                }
            });
            return checked[0];
        });
        CraftDesktop.await("the discovery page", 30, () -> pageOf(m).equals("DATA_COLLECTION") || next(w));
    }

    /**
     * Software download's TFTP panel shows the folder the running TFTP server serves, and a
     * transfer from it in its log.
     */
    @Test
    public void tftpPanelShowsTheRootAndTheLogOfTheServer() throws Exception {
        final SoftwareDownload w = (SoftwareDownload) CraftDesktop.open("SoftwareDownload", "views:single");
        CraftDesktop.await("the NE's destinations", 30, () -> {
            JList l = CraftDesktop.find(w.getDestinationPanel(), JList.class);
            return l.getModel().getSize() > 0 && l.getSelectedIndex() == 0;
        });
        w.getDestinationPanel().setModules(null, DestinationPanel.TFTP);
        final no.dravivio.client.appl.swdownload.TFTPServerPanel[] tftp = new no.dravivio.client.appl.swdownload.TFTPServerPanel[1];
        CraftDesktop.await("the TFTP panel", 30, () -> {
            tftp[0] = CraftDesktop.find(w.getContentPane(), no.dravivio.client.appl.swdownload.TFTPServerPanel.class);
            return tftp[0] != null && tftp[0].isShowing();
        });
        AxxTableModel settings = (AxxTableModel) CraftDesktop.find(tftp[0], AxxAttributePanel.class).getTable().getModel();
        String root = null;
        for (int i = 0; i < settings.getRowCount(); i++) {
            if ("Root".equals(settings.getValueAt(i, 0))) {
                root = String.valueOf(settings.getValueAt(i, 1));
            }
        }
        java.io.File file = new java.io.File(root, "tftp-panel.txt");
        Files.write(file.toPath(), "served".getBytes());
        org.apache.commons.net.tftp.TFTPClient client = new org.apache.commons.net.tftp.TFTPClient();
        client.open();
        try {
            java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
            client.receiveFile("tftp-panel.txt", org.apache.commons.net.tftp.TFTP.BINARY_MODE, got,
                java.net.InetAddress.getByName("127.0.0.1"), 69);
            assertEquals("served", got.toString());
        } finally {
            client.close();
            file.delete();
        }
        CraftDesktop.await("the transfer in the log", 30, () -> {
            for (Component c : all(tftp[0])) {
                javax.swing.table.TableModel log = c instanceof javax.swing.JTable ? ((javax.swing.JTable) c).getModel() : null;
                for (int i = 0; log instanceof AxxTableModel && i < log.getRowCount(); i++) {
                    String msg = String.valueOf(((AxxTableModel) log).getRow(i).get("Message"));
                    if (msg.contains("sent") && msg.contains("tftp-panel.txt")) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The components under the container, depth first. */
    static List<Component> all(Container c) {
        List<Component> l = new ArrayList<Component>();
        for (Component x : c.getComponents()) {
            l.add(x);
            if (x instanceof Container) {
                l.addAll(all((Container) x));
            }
        }
        return l;
    }

    /**
     * A TUG-3's structure set before anything read it goes to the NE: TUG-3 1.1.1.1.1.0.0 holds TU-12s, one of
     * them cross-connected, so the NE refuses to unstructure it (1) and keeps tu12(3).
     */
    @Test
    public void tug3StructureSetBeforeAnyReadGoesToTheNe() throws Exception {
        MOID tug3 = MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.sdh.TUG3,tug3:1.1.1.1.1.0.0," + CraftDesktop.NE_IP + "]");
        try {
            MgtUtil.getInstance().getMgtService().setAttribute(tug3,
                new no.dravivio.mgt.Attribute("Structure", new no.dravivio.common.val.AxxEnum(1, "no.dravivio.im.AXXEDGE.sdh.TUG3:Structure")));
            throw new AssertionError("the structure was not set on the NE");
        } catch (no.dravivio.common.msg.RemoteException refused) {
            // the NE's refusal, passed on to the caller
        }
        assertEquals(3, NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.1.4.1.2.3.9.1.4.1.1.1.1.1.0.0").toInt());
    }
}
