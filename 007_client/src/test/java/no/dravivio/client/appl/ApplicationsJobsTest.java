package no.dravivio.client.appl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pub.PUBEngine;
import no.dravivio.client.appl.attributes.AttributesViewer;
import no.dravivio.client.appl.dbbrowser.wizard.GraphPublishingWizard;
import no.dravivio.client.appl.formviewer.FormViewer;
import no.dravivio.client.appl.mapdesigner.MapDesigner;
import no.dravivio.client.appl.mapdesigner.ObjectProperties;
import no.dravivio.client.appl.mapdesigner.cmd.NewMapAction;
import no.dravivio.client.appl.mapviewer.MapViewer;
import no.dravivio.client.appl.mgttree.MOIDTreeNode;
import no.dravivio.client.appl.mgttree.ManagementTree;
import no.dravivio.client.appl.mgttree.cmd.Refresh;
import no.dravivio.client.appl.nh.NotificationHistory;
import no.dravivio.client.appl.nl.DomainNeComboBox;
import no.dravivio.client.appl.nl.DomainNeComboBoxModel;
import no.dravivio.client.appl.nl.FilterToolbar;
import no.dravivio.client.appl.nl.INotificationFilterListener;
import no.dravivio.client.appl.nl.NeGroupComboBoxModel;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxColorSelector;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.EricssonLogo;
import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.ColorBehavior;
import no.dravivio.client.gui.map.MapObject;
import no.dravivio.client.gui.map.MapRectangle;
import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.Env;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.db.Storage;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.AlarmRIDFilter;
import no.dravivio.mgt.notification.filter.ScopeFilter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applications of the craft desktop (part 007), each opened by its command string on the
 * running desktop (CraftDesktop: AxxCraft against a stand-in AXXEDGE), and their models checked
 * against the server's data.
 */
public class ApplicationsJobsTest {

    private static MOID root;

    @BeforeClass
    public static void startDesktop() throws Exception {
        CraftDesktop.start();
        final ManagementTree tree = (ManagementTree) CraftDesktop.open("ManagementTree", "views:single");
        CraftDesktop.await("the tree's root", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return rootNode(tree) != null && rootNode(tree).getMOID() != null;
            }
        });
        root = rootNode(tree).getMOID();
    }

    private static MOIDTreeNode rootNode(ManagementTree tree) {
        Object r = tree.getManagementTreePanel().getTree().getModel().getRoot();
        return r instanceof MOIDTreeNode ? (MOIDTreeNode) r : null;
    }

    /** The management tree shows the NE's objects under its root, as the server has them. */
    @Test
    public void managementTreeShowsTheNesObjects() throws Exception {
        ManagementTree tree = (ManagementTree) CraftDesktop.open("ManagementTree", "views:single");
        final JTree jtree = tree.getManagementTreePanel().getTree();
        final Set<MOID> expected = new HashSet<MOID>();
        for (MOID m : MgtUtil.getInstance().getChildren(root)) {
            expected.add(m);
        }
        assertTrue(expected.size() > 3);
        CraftDesktop.await("the root's children", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return children(jtree.getModel()).equals(expected);
            }
        });
    }

    /**
     * Refresh with the tree's root selected reloads the tree: the root's children come back, made
     * anew, in place of "Please wait...".
     */
    @Test
    public void refreshWithTheRootSelectedReloadsTheTree() throws Exception {
        final ManagementTree tree = (ManagementTree) CraftDesktop.open("ManagementTree", "views:single");
        final JTree jtree = tree.getManagementTreePanel().getTree();
        final Set<MOID> expected = new HashSet<MOID>();
        for (MOID m : MgtUtil.getInstance().getChildren(root)) {
            expected.add(m);
        }
        CraftDesktop.await("the root's children", 30, () -> children(jtree.getModel()).equals(expected));
        final Object[] before = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            before[0] = jtree.getModel().getChild(jtree.getModel().getRoot(), 0);
            jtree.setSelectionRow(0);
            tree.getApplicationContext().getAction(Refresh.class).actionPerformed(null);
        });
        CraftDesktop.await("the root's children loaded again", 30, () -> children(jtree.getModel()).equals(expected)
            && jtree.getModel().getChild(jtree.getModel().getRoot(), 0) != before[0]);
    }

    private static Set<MOID> children(TreeModel model) {
        Set<MOID> set = new HashSet<MOID>();
        Object r = model.getRoot();
        for (int i = 0; i < model.getChildCount(r); i++) {
            Object child = model.getChild(r, i);
            if (child instanceof MOIDTreeNode && ((MOIDTreeNode) child).getMOID() != null) {
                set.add(new MOID(((MOIDTreeNode) child).getMOID().toString()));
            }
        }
        return set;
    }

    /**
     * A browser opened on an object:// address shows the object's attributes (attributes viewer);
     * an edit saved goes to the NE; a restart without a file type is refused and the user told.
     */
    @Test
    public void attributesViewerShowsAndSetsAttributes() throws Exception {
        final Viewer browser = (Viewer) CraftDesktop.open("Browser", "address:'object://" + root + "'");
        final String nativeName = (String) MgtUtil.getInstance().getAttribute(root, "NativeName");
        CraftDesktop.await("the attributes viewer", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return browser.getCurrent() instanceof AttributesViewer;
            }
        });
        final AttributesViewer av = (AttributesViewer) browser.getCurrent();
        CraftDesktop.await("NativeName shown", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return nativeName.equals(value(av, "NativeName"));
            }
        });

        // an edit saved goes to the NE
        edit(av, "Location", "Hall 2");
        CraftDesktop.await("the location set", 30, new CraftDesktop.Condition() {
            public boolean holds() throws Exception {
                return "Hall 2".equals(MgtUtil.getInstance().getAttribute(root, "Location"));
            }
        });

        // a restart of the NE without a file type ("Not given") is refused, and the user told
        final MOID restart = new MOID("no.dravivio.im.AXXEDGE.device.Restart", "deviceRestart", root.getResourceId());
        final Viewer second = (Viewer) CraftDesktop.open("Browser", "address:'object://" + restart + "'");
        CraftDesktop.await("the restart's attributes", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return second.getCurrent() instanceof AttributesViewer
                    && value((AttributesViewer) second.getCurrent(), "FileType") instanceof AxxEnum;
            }
        });
        final AttributesViewer restartView = (AttributesViewer) second.getCurrent();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                setEnum(restartView, "RestartStatus", 2); // restart now
                setEnum(restartView, "FileType", 9999); // not given
                restartView.save();
            }
        });
        CraftDesktop.await("the refusal shown", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                Object message = CraftDesktop.closeMessage();
                return message != null && message.toString().contains("Please specify FileType");
            }
        });
    }

    /**
     * The browser's table view of the NE's VLAN table: a VLAN added (VlanId 10, Description test10)
     * and saved gets its Id with no error, and the NE has it at the first free ifIndex, 100001.
     */
    @Test
    public void tableViewSavesAnAddedVlanAtTheFirstFreeIfIndex() throws Exception {
        MOID vlanRoot = new MOID("no.dravivio.im.AXXEDGE.bridge.VLANRoot", "vlanRoot", root.getResourceId());
        MOID vlans = ((AttRef) MgtUtil.getInstance().getAttribute(vlanRoot, "VLAN")).getMoid();
        final Viewer browser = (Viewer) CraftDesktop.open("Browser", "address:'object://" + vlans + "'");
        final AxxTableModel m = (AxxTableModel) browserTable(browser, 1).getModel();
        SwingUtilities.invokeAndWait(() -> {
            ((AttributesViewer) browser.getCurrent()).add();
            m.setValueAt(10, "VlanId", 1);
            m.setValueAt("test10", "Description", 1);
            ((AttributesViewer) browser.getCurrent()).save();
        });
        CraftDesktop.await("the new row's Id", 30, () -> {
            Object error = CraftDesktop.closeMessage();
            if (error != null) {
                throw new AssertionError(error);
            }
            Map[] rows = shownRows(browser, 2, null);
            return rows != null && rows[0].get("Id") != null && rows[1].get("Id") != null;
        });
        // vlanDescription.100001
        assertEquals("test10", String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.2.1.1.3.100001")));
    }

    /** The table of an NE's table the browser shows, once it shows the number of rows. */
    private static AxxTable browserTable(final Viewer browser, final int rows) throws Exception {
        final AxxTable[] table = new AxxTable[1];
        CraftDesktop.await("a table of " + rows + " rows", 30, () -> {
            SwingUtilities.invokeAndWait(() -> table[0] = shownTable(browser, rows));
            return table[0] != null;
        });
        return table[0];
    }

    /**
     * On the event thread: the table of an NE's table of the number of rows the browser shows,
     * null while the browser's query or save changes its tables on a thread of its own (its Stop
     * action enabled, its Refresh action disabled).
     */
    private static AxxTable shownTable(Viewer browser, int rows) {
        List<AxxTable> tables = new ArrayList<AxxTable>();
        if (browser.getCurrent() instanceof AttributesViewer) {
            AttributesViewer viewer = (AttributesViewer) browser.getCurrent();
            if (!viewer.getApplicationContext().getAction(StopAction.class).isEnabled()
                    && viewer.getApplicationContext().getAction(RefreshAction.class).isEnabled()) {
                collect(viewer.getContentPane(), tables);
            }
        }
        tables.removeIf(t -> !(t.getModel() instanceof AxxMBTableModel) || t.getModel().getRowCount() != rows);
        return tables.isEmpty() ? null : tables.get(0);
    }

    /**
     * The rows of the browser's table of the number of rows, read on the event thread once it
     * shows one (see shownTable) of another model than the one given; null before.
     */
    private static Map[] shownRows(final Viewer browser, final int rows, final TableModel other) throws Exception {
        final Map[][] read = new Map[1][];
        SwingUtilities.invokeAndWait(() -> {
            AxxTable t = shownTable(browser, rows);
            read[0] = t == null || t.getModel() == other ? null : ((AxxTableModel) t.getModel()).getRows();
        });
        return read[0];
    }

    /** A browser at the table of the attribute of the NE's Ethernet services handler. */
    private static Viewer ethernetServicesTable(String attribute) throws Exception {
        MOID handler = IMLookup.queryOne(new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, root.getResourceId()));
        MOID table = ((AttRef) MgtUtil.getInstance().getAttribute(handler, attribute)).getMoid();
        return (Viewer) CraftDesktop.open("Browser", "address:'object://" + table + "'");
    }

    /** The browser's bandwidth profile table leaves out the NE's egress only profiles 1-3 (no feature "esrelx"). */
    @Test
    public void bandwidthProfileTableLeavesOutTheEgressOnlyProfiles() throws Exception {
        AxxTableModel m = (AxxTableModel) browserTable(ethernetServicesTable("BandwidthProfile"), 2).getModel();
        Set<String> profiles = new HashSet<String>();
        for (int r = 0; r < m.getRowCount(); r++) {
            profiles.add(MOIDUtil.getIndexPart((MOID) m.getRow(r).get("Id")));
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("4", "5")), profiles);
    }

    /**
     * Profile 4's CIR edited in the browser's bandwidth profile table (its InformationRate
     * editor): 1500, above the editor's range, is refused; 300 is saved to the NE.
     */
    @Test
    public void bandwidthProfileCirIsEditedInItsEditorAndSaved() throws Exception {
        final Viewer browser = ethernetServicesTable("BandwidthProfile");
        final AxxTable table = browserTable(browser, 2);
        final AxxTableModel m = (AxxTableModel) table.getModel();
        SwingUtilities.invokeAndWait(() -> {
            int row = "4".equals(MOIDUtil.getIndexPart((MOID) m.getRow(0).get("Id"))) ? 0 : 1;
            int column = table.convertColumnIndexToView(m.getColumnIndex("Cir"));
            Object cir = m.getRow(row).get("Cir");
            for (String text : new String[] {"1500", "300"}) {
                assertTrue(table.editCellAt(row, column, new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
                ((JSpinner.DefaultEditor) ((JSpinner) table.getEditorComponent()).getEditor()).getTextField().setText(text);
                table.getCellEditor().stopCellEditing();
                if (text.equals("1500")) {
                    assertEquals(cir, m.getRow(row).get("Cir"));
                }
            }
            ((AttributesViewer) browser.getCurrent()).save();
        });
        // axxMefConfigBandwidthProfileCir.4
        CraftDesktop.await("the new CIR on the NE", 30, () -> "300".equals(String.valueOf(NmServer.neGet(CraftDesktop.NE_IP, "1.3.6.1.4.1.7546.3.1.5.1.3.4"))));
    }

    /**
     * An Ethernet service deleted in the browser's table of services (service 7, with UNI 3.2)
     * leaves none of its rows on the NE: the service, its UNI list, the CE-VLAN id mapped to it.
     */
    @Test
    public void ethernetServiceDeletedInTheBrowserTakesItsUniListAlong() throws Exception {
        final Viewer browser = ethernetServicesTable("EthernetServiceView");
        final AxxTable services = browserTable(browser, 1);
        SwingUtilities.invokeAndWait(() -> {
            services.setRowSelectionInterval(0, 0);
            ((AttributesViewer) browser.getCurrent()).delete();
            ((AttributesViewer) browser.getCurrent()).save();
        });
        String mef = "1.3.6.1.4.1.7546.3.1.";
        // axxMefConfigServiceRowStatus.7
        CraftDesktop.await("the service deleted", 30, () -> NmServer.neGet(CraftDesktop.NE_IP, mef + "3.1.4.7") == null);
        // axxMefConfigUniListRowStatus.7.3.2, axxMefConfigCeVlanIdToEvcRowStatus.3.2.1
        assertEquals(null, NmServer.neGet(CraftDesktop.NE_IP, mef + "6.1.4.7.3.2"));
        assertEquals(null, NmServer.neGet(CraftDesktop.NE_IP, mef + "12.1.7.3.2.1"));
    }

    /**
     * The browser's table of the T4 sources: the internal source has the SSM and the quality level
     * of the T0 source in use, also after a switch of the T0 source; the SDH source has its own.
     */
    @Test
    public void t4InternalSourceHasTheQualityOfTheT0SourceInUse() throws Exception {
        final MOID sync = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.Synchronization", null, root.getResourceId()));
        MOID t4 = ((AttRef) MgtUtil.getInstance().getAttribute(sync, "T4SynchSources")).getMoid();
        final Viewer browser = (Viewer) CraftDesktop.open("Browser", "address:'object://" + t4 + "'");
        // T0 source 1 (STM-1 1.1) receives PRC, source 2 (STM-1 1.2) SSU-A; both have the quality of their SSM
        for (final String[] source : new String[][] {{"1", "PRC"}, {"2", "SSU-A"}}) {
            MgtUtil.getInstance().setAttribute(sync, "T0SwitchSource", new AxxEnum(Integer.parseInt(source[0])));
            MgtUtil.getInstance().setAttribute(sync, "T0SwitchCommand", new AxxEnum(1)); // manual
            final TableModel before = browserTable(browser, 2).getModel();
            SwingUtilities.invokeAndWait(() -> ((AttributesViewer) browser.getCurrent()).refresh());
            CraftDesktop.await("the T4 sources with T0 source " + source[0] + " in use", 30, () -> {
                final StringBuffer shown = new StringBuffer();
                Map[] rows = shownRows(browser, 2, before);
                for (int r = 0; rows != null && r < rows.length; r++) {
                    shown.append(rows[r].get("Type")).append(' ').append(rows[r].get("Ssm")).append(' ')
                        .append(rows[r].get("AdminQuality")).append(';');
                }
                return shown.toString().equals("sdh PRC SSM;internal " + source[1] + " SSM;");
            });
        }
    }

    /**
     * The browser at the NE's synchronization names the T4 source in use by its type, slot and port
     * (the sources' Slot and Port as Synchronization reads them), and its table of the T4 sources
     * gives the SDH source the description of its port (as T4SynchSources reads them).
     */
    @Test
    public void synchronizationNamesItsSourcesByTheirPorts() throws Exception {
        final MOID sync = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.Synchronization", null, root.getResourceId()));
        final Viewer browser = (Viewer) CraftDesktop.open("Browser", "address:'object://" + sync + "'");
        CraftDesktop.await("the T4 source in use named by its port", 30, () -> browser.getCurrent() instanceof AttributesViewer
            && "Sdh 1/1".equals(String.valueOf(value((AttributesViewer) browser.getCurrent(), "T4currentSource"))));
        MOID t4 = ((AttRef) MgtUtil.getInstance().getAttribute(sync, "T4SynchSources")).getMoid();
        AxxTableModel m = (AxxTableModel) browserTable((Viewer) CraftDesktop.open("Browser", "address:'object://" + t4 + "'"), 2).getModel();
        assertEquals("STM-1 1.1", String.valueOf(m.getRow(0).get("PortDescription")));
    }

    /** Gives the enum attribute of the selected object the value, as its combo box does. */
    private static void setEnum(AttributesViewer av, String name, int value) {
        AxxTable t = table(av);
        for (int i = 0; i < t.getRowCount(); i++) {
            if (name.equals(String.valueOf(t.getValueAt(i, 0)))) {
                AxxEnum e = (AxxEnum) ((AxxEnum) t.getValueAt(i, 1)).clone();
                e.setValue(value);
                t.getModel().setValueAt(e, i, 1);
            }
        }
    }

    /** Types the value into the attribute's cell of the selected object and saves. */
    private static void edit(final AttributesViewer av, final String name, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AxxTable t = table(av);
                for (int i = 0; i < t.getRowCount(); i++) {
                    if (name.equals(String.valueOf(t.getValueAt(i, 0)))) {
                        // the editor starts on Enter, as in the table
                        assertTrue(t.editCellAt(i, 1, new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
                        ((JTextComponent) t.getEditorComponent()).setText(text);
                        t.getCellEditor().stopCellEditing();
                    }
                }
                av.save();
            }
        });
    }

    private static AxxTable table(AttributesViewer av) {
        List<AxxTable> tables = new ArrayList<AxxTable>();
        collect(av.getContentPane(), tables);
        for (AxxTable t : tables) {
            if (t.getModel() instanceof AxxAttributeTableModel && t.getModel().getRowCount() > 0) {
                return t;
            }
        }
        return null;
    }

    /**
     * The notification list (docked in the desktop) shows the active alarms of the fault manager;
     * narrowed to the NE's scope, filtered and the filter cleared; an alarm selected by its id.
     */
    @Test
    public void notificationListShowsFiltersAndSelectsAlarms() throws Exception {
        final NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel shown = (AxxTableModel) nl.getContainer(NotificationList.CURRENT).getModel();
        final Set<String> all = ids(BSLookup.getFaultManager().getActiveAlarms(new ScopeFilter(AlarmNotification.TYPE_ID, null)));
        assertFalse(all.isEmpty());
        awaitRows("the active alarms", shown, all);

        CraftDesktop.run("NotificationList.NeScope(ne:'" + root + "')");
        MOIDList scope = new MOIDList();
        scope.add(root);
        final Set<String> ne = ids(BSLookup.getFaultManager().getActiveAlarms(new ScopeFilter(AlarmNotification.TYPE_ID, scope)));
        assertFalse(ne.isEmpty());
        awaitRows("the NE's alarms", shown, ne);

        Map<String, String> filter = new HashMap<String, String>();
        filter.put("filterType", "expression");
        filter.put("expression", "AlarmId = 'none'");
        ((INotificationFilterListener) nl.getApplicationContext().get("filterComboPanel")).setFilter(filter, true);
        awaitRows("no alarm passing the filter", shown, new HashSet<String>());
        CraftDesktop.run("NotificationList.ClearFilter()");
        awaitRows("the filter cleared", shown, ne);

        final String id = ne.iterator().next();
        CraftDesktop.run("NotificationList.SelectAlarm(id:" + id + ")");
        CraftDesktop.await("the alarm selected", 10, new CraftDesktop.Condition() {
            public boolean holds() {
                int row = nl.getTable().getSelectedRow();
                return row >= 0 && id.equals(String.valueOf(shown.getValueAt(row, shown.getColumnIndex("Id"))));
            }
        });
    }

    /**
     * The domain/NE combo with a domain selected reselects it (its action listeners told, as at a
     * selection) a few seconds after an NE is added below that domain, so they reload the domain.
     */
    @Test
    public void domainNeComboReselectsItsDomainWhenAnNeIsAddedBelow() throws Exception {
        Constructor<?> node = Class.forName("no.dravivio.client.appl.nl.DomainNeNode").getDeclaredConstructor(MOID.class, int.class);
        node.setAccessible(true);
        final DefaultMutableTreeNode domain = (DefaultMutableTreeNode) node.newInstance(
            GUIMOID.getInstance(new MOID(Domain.class.getName(), "domain:Oslo", root.getResourceId())), 0);
        final DefaultMutableTreeNode ne = (DefaultMutableTreeNode) node.newInstance(GUIMOID.getInstance(root), 1);
        domain.add(ne);
        final int[] selections = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            DomainNeComboBox combo = new DomainNeComboBox();
            DomainNeComboBoxModel model = (DomainNeComboBoxModel) combo.getModel();
            model.addElement(domain);
            combo.setSelectedItem(domain);
            combo.addActionListener(e -> selections[0]++);
            model.modelAdd(1, ne);
        });
        CraftDesktop.await("the domain reselected", 15, () -> selections[0] == 1);
    }

    /** The NEs of the tree model of a domain/NE combo model, told as MgtUtil tells them. */
    private static NeListener treeNes(DomainNeComboBoxModel model) {
        try {
            Object tree = model.getTreeModel();
            java.lang.reflect.Field f = tree.getClass().getDeclaredField("neListener");
            f.setAccessible(true);
            return (NeListener) f.get(tree);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The domain/NE combo, without entries of its own, whose selected first entry is removed
     * selects the entry that takes its place.
     */
    @Test
    public void domainNeComboSelectsTheNextEntryWhenTheFirstIsRemoved() throws Exception {
        final Object[] next = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            DomainNeComboBox combo = new DomainNeComboBox();
            DomainNeComboBoxModel model = (DomainNeComboBoxModel) combo.getModel();
            treeNes(model).addNe(new MOID(Domain.class.getName(), "domain:Oslo", root.getResourceId()));
            combo.setSelectedIndex(0);
            treeNes(model).removeNe(model.getSelectedNeMoid());
            model.cleanUp();
            next[0] = combo.getItemAt(0);
            next[1] = combo.getSelectedItem();
        });
        assertEquals(next[0], next[1]);
    }

    /**
     * The empty domain/NE combo selects the first entry added to it, and tells its item listeners
     * so.
     */
    @Test
    public void domainNeComboTellsItsListenersOfTheFirstEntrySelected() throws Exception {
        final List<Object> selected = new ArrayList<Object>();
        final Object[] first = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            DomainNeComboBox combo = new DomainNeComboBox();
            DomainNeComboBoxModel model = (DomainNeComboBoxModel) combo.getModel();
            while (model.getSize() > 0) {
                model.setSelectedItem(model.getElementAt(0));
                treeNes(model).removeNe(model.getSelectedNeMoid());
            }
            combo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selected.add(e.getItem());
                }
            });
            treeNes(model).addNe(new MOID(Domain.class.getName(), "domain:Oslo", root.getResourceId()));
            model.cleanUp();
            first[0] = combo.getItemAt(0);
        });
        assertEquals(1, selected.size());
        assertTrue(selected.get(0) == first[0]);
    }

    /** The NE/domain combo model of an equipment type lists the NEs of that type alone. */
    @Test
    public void neGroupComboListsTheNesOfItsEquipmentTypesAlone() throws Exception {
        String type = MgtUtil.getInstance().getMgtService().getEquipmentType(root.getResourceId());
        for (String types : new String[] {type, "OMS846"}) {
            NeGroupComboBoxModel model = new NeGroupComboBoxModel(null, new String[] {types});
            model.cleanUp();
            assertEquals(types, types.equals(type), model.getIndexOf(GUIMOID.getInstance(root)) >= 0);
        }
    }

    /**
     * A named expression filter of the notification list, written to its configuration and read
     * back (as the saved window settings are at the next start), still filters when selected.
     */
    @Test
    public void notificationListKeepsAStoredExpressionFilter() throws Exception {
        NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel shown = (AxxTableModel) nl.getContainer(NotificationList.CURRENT).getModel();
        CraftDesktop.await("alarms shown", 30, () -> shown.getRowCount() > 0);
        final FilterToolbar toolbar = (FilterToolbar) nl.getApplicationContext().get("filterComboPanel");
        final Env before = toolbar.getConfig();
        final HashMap<String, Object> filters = new HashMap<String, Object>();
        Map<String, String> none = new HashMap<String, String>();
        none.put("filterType", "expression");
        none.put("expression", "AlarmId = 'none'");
        filters.put("No alarm", none);
        SwingUtilities.invokeAndWait(() -> {
            toolbar.setFilters(filters, null, true);
            toolbar.setConfig(toolbar.getConfig(), null, true);
            toolbar.setFilter("No alarm");
        });
        try {
            awaitRows("no alarm passing the stored filter", shown, new HashSet<String>());
        } finally {
            SwingUtilities.invokeAndWait(() -> toolbar.setConfig(before, null, true));
            CraftDesktop.run("NotificationList.ClearFilter()");
        }
    }

    /**
     * An alarm the NE clears (handed to the server as its trap mapper hands it) leaves the
     * notification list at once, without Refresh.
     */
    @Test
    public void notificationListDropsAClearedAlarm() throws Exception {
        NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel shown = (AxxTableModel) nl.getContainer(NotificationList.CURRENT).getModel();
        NotificationHandler server = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
        MOID port = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", root.getResourceId());
        final AlarmNotification raised = alarm(port, Severity.SEVERITY_MINOR);
        server.handleNotification(raised, null);
        CraftDesktop.await("the raised alarm", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return shown.getRowIndex("Id", String.valueOf(raised.getSequenceNumber())) >= 0;
            }
        });
        // cleared a while later, the list's buffer (buffer.delay 3 s) gone idle meanwhile
        Thread.sleep(3500);
        server.handleNotification(alarm(port, Severity.SEVERITY_CLEARED), null);
        CraftDesktop.await("the cleared alarm gone", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return shown.getRowIndex("Id", String.valueOf(raised.getSequenceNumber())) < 0;
            }
        });
    }

    /** An alarm of the NE's LOS alarm point of the source. */
    private static AlarmNotification alarm(MOID source, Severity severity) {
        AlarmNotification a = AlarmNotificationFactory.createNotification(source,
            SequenceNumberGenerator.getInstance().getSequnceNumber());
        a.setAlarmId("1.4.1");
        a.setSeverity(severity);
        a.setMeMoid(root);
        return a;
    }

    /**
     * The map viewer shows the address it is given: its home map (maps.default), a map file
     * opened, read again on Refresh as it is now, and the error map (maps.error) for a map that
     * can't be opened.
     */
    @Test
    public void mapViewerLoadsTheAddressItIsGiven() throws Exception {
        final MapViewer viewer = (MapViewer) CraftDesktop.open("MapViewer", "views:single");
        awaitMap(viewer, "Home");
        File file = openMap(viewer, "Before");
        writeMap(file, "Refreshed");
        CraftDesktop.run("MapViewer.Refresh()");
        awaitMap(viewer, "Refreshed");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.setAddress(new Address("map://no-such.map"));
            }
        });
        awaitMap(viewer, "Error");
    }

    /**
     * The map viewer's Home button goes to its home map, and Back and Forward (its mouse
     * gestures, through the navigation of its context) move between the maps it opened.
     */
    @Test
    public void mapViewerHomeBackAndForwardMoveBetweenMaps() throws Exception {
        final MapViewer viewer = (MapViewer) CraftDesktop.open("MapViewer", "views:single,address:'map://Home.map'");
        awaitMap(viewer, "Home");
        openMap(viewer, "Second");
        CraftDesktop.run("MapViewer.Home()");
        awaitMap(viewer, "Home");
        final INavigationOperations navigation =
            (INavigationOperations) viewer.getApplicationContext().get(INavigationOperations.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                navigation.back();
            }
        });
        awaitMap(viewer, "Second");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                navigation.forward();
            }
        });
        awaitMap(viewer, "Home");
        viewer.dispose();
    }

    /**
     * Opens a map file of the title in the viewer, as File > Open does, and waits until it is
     * shown.
     */
    private static File openMap(final MapViewer viewer, String title) throws Exception {
        final File file = writeMap(new File(Files.createTempDirectory("maps").toFile(), title + ".map"), title);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.open(file.getPath());
            }
        });
        awaitMap(viewer, title);
        return file;
    }

    /** Writes the error map's drawing under the title into the file. */
    private static File writeMap(File file, String title) throws Exception {
        String map = new String(Files.readAllBytes(new File("../res/maps/Error.map").toPath()), "UTF-8");
        Files.write(file.toPath(), map.replace("title=\"Error\"", "title=\"" + title + "\"").getBytes("UTF-8"));
        return file;
    }

    private static void awaitMap(final MapViewer viewer, final String title) throws Exception {
        CraftDesktop.await("the map " + title, 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return title.equals(viewer.getMap().getName());
            }
        });
    }

    /**
     * The notification history of the craft shows the alarms of the NE's log (each read of the log
     * numbers its entries anew: they are compared by alarm, source and severity).
     */
    @Test
    public void notificationHistoryShowsPastAlarms() throws Exception {
        final NotificationHistory nh = (NotificationHistory) CraftDesktop.open("NotificationHistory", "views:single");
        final List<String> logged = new ArrayList<String>();
        AxxIterator it = BSLookup.getNeLog(new AlarmRIDFilter(root.getResourceId()), AlarmNotification.TYPE_ID);
        while (it.hasNext()) {
            for (Object n : it.next_n(20)) {
                if (n instanceof AlarmNotification) {
                    logged.add(alarm((Map) n));
                }
            }
        }
        it.close();
        assertFalse(logged.isEmpty());
        CraftDesktop.run(nh.getApplicationContext().getName() + ".Refresh()");
        final AxxTableModel shown = (AxxTableModel) nh.getContainer(
            TranslationManager.getInstance().getString("$NotificationHistory.ALARMS")).getModel();
        Collections.sort(logged);
        CraftDesktop.await("the logged alarms", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                List<String> rows = new ArrayList<String>();
                for (int i = 0; i < shown.getRowCount(); i++) {
                    rows.add(alarm(shown.getRow(i)));
                }
                Collections.sort(rows);
                return rows.equals(logged);
            }
        });
    }

    private static String alarm(Map n) {
        return n.get("AlarmId") + " " + n.get("Source") + " " + n.get("Severity");
    }

    /**
     * The map designer draws a rectangle for the NE (a map object coloured by the NE's alarms)
     * and saves the map; the publishing wizard (workflow PUB) puts it in the server's map storage;
     * a browser opened on its map:// address shows it in the map viewer, coloured by the most
     * severe active alarm of the NE.
     */
    @Test
    public void mapDesignerPublishesAMapTheViewerColoursByAlarms() throws Exception {
        final MapDesigner designer = (MapDesigner) CraftDesktop.open("MapDesigner", "views:single");
        final File file = new File(Files.createTempDirectory("maps").toFile(), "craft.map");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AxxMap map = designer.getMap();
                MapRectangle ne = new MapRectangle(new Rectangle2D.Double(60, 60, 150, 80));
                map.add(ne);
                ne.setName("ne");
                MapObject object = new MapObject(ne);
                map.getModel().add(object);
                object.getDataEvent().setEnabled(true);
                object.getDataEvent().setType("ALARM");
                object.getDataEvent().setSource(root);
                object.getDataEvent().setAggregation("ME");
                object.setBehavior(new ColorBehavior(ColorBehavior.BACKGROUND, "Standard Alarm Coloring"));
                designer.save(file.getPath());
            }
        });
        assertTrue(file.length() > 0);

        final GraphPublishingWizard wizard = (GraphPublishingWizard) CraftDesktop.open("GraphPublishingWizard",
            "views:single,onClose:dispose");
        DirectoryView maps = Storage.getDirectoryView("map");
        List<File> sources = new ArrayList<File>();
        sources.add(file);
        wizard.getEngine().set(PUBEngine.ATT_SOURCE_LIST, sources);
        wizard.getEngine().set(PUBEngine.ATT_DESTINATION_DIR, maps.getRoot());
        for (int i = 0; i < 10 && !wizard.getFinishButton().isEnabled(); i++) {
            click(wizard.getNextButton());
        }
        click(wizard.getFinishButton());
        CraftDesktop.await("the map published", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return WFEngine.WF_COMMITTED.equals(wizard.getEngine().getWorkflowState());
            }
        });
        click(wizard.getCancelButton());

        final Viewer browser = (Viewer) CraftDesktop.open("Browser", "address:'map://craft.map'");
        MOIDList scope = new MOIDList();
        scope.add(root);
        int worst = Severity.SEVERITY_CLEARED.value();
        AxxIterator alarms = BSLookup.getFaultManager().getActiveAlarms(new ScopeFilter(AlarmNotification.TYPE_ID, scope));
        while (alarms.hasNext()) {
            for (Object a : alarms.next_n(20)) {
                worst = Math.min(worst, ((AlarmNotification) a).getSeverity().value());
            }
        }
        alarms.close();
        final Color expected = (Color) ((FunctionFactoryMBean) IMLookup.getFunctionFactoryMBean())
            .getValue("Standard Alarm Coloring", Severity.from_int(worst));
        CraftDesktop.await("the NE coloured by its alarms", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                if (!(browser.getCurrent() instanceof MapViewer)) {
                    return false;
                }
                Object ne = ((MapViewer) browser.getCurrent()).getMap().getComponent("ne");
                return ne instanceof MapRectangle && expected.equals(((MapRectangle) ne).getPaint());
            }
        });
        // the map storage is the folder ../res/maps (persistence.xml)
        new File("../res/maps/craft.map").delete();
    }

    /** A map rectangle without fill, coloured by an alarm, is without fill again when the alarm clears. */
    @Test
    public void mapRectangleWithoutFillLosesTheAlarmColourWhenTheAlarmClears() throws Exception {
        final MapRectangle ne = new MapRectangle(new Rectangle2D.Double(10, 10, 50, 30));
        SwingUtilities.invokeAndWait(() -> {
            ne.setPaint(null);
            ne.setAlarmColor(root, Color.red);
        });
        assertEquals(Color.red, ne.getPaint());
        SwingUtilities.invokeAndWait(() -> ne.setAlarmColor(root, null));
        assertEquals(null, ne.getPaint());
    }

    /** After File > New, saving the new map asks for its file and leaves the map saved before as it was. */
    @Test
    public void mapDesignerSavesANewMapNotOverTheFileBefore() throws Exception {
        final MapDesigner designer = (MapDesigner) CraftDesktop.open("MapDesigner", "views:single");
        final File before = new File(Files.createTempDirectory("maps").toFile(), "before.map");
        SwingUtilities.invokeAndWait(() -> {
            designer.getMap().setName("before"); // New keeps the title, and an empty one fails
            designer.save(before.getPath());
        });
        byte[] saved = Files.readAllBytes(before.toPath());
        final AxxAction newMap = designer.getApplicationContext().getAction(NewMapAction.class);
        SwingUtilities.invokeLater(() -> newMap.actionPerformed(null));
        press("OK");
        SwingUtilities.invokeAndWait(() -> designer.getMap().add(new MapRectangle(new Rectangle2D.Double(9, 9, 50, 30))));
        SwingUtilities.invokeLater(() -> newMap.actionPerformed(null));
        press("Yes");
        press("Cancel"); // the file chooser
        assertArrayEquals(saved, Files.readAllBytes(before.toPath()));
    }

    /** A colour swatch of the line colour menu (the red one of its third row) makes red the map's line colour. */
    @Test
    public void mapDesignerTakesTheLineColourOfASwatch() throws Exception {
        final MapDesigner designer = (MapDesigner) CraftDesktop.open("MapDesigner", "views:single");
        final AxxColorSelector lineColor = (AxxColorSelector) designer.getApplicationContext().get("lineColor");
        SwingUtilities.invokeAndWait(() -> {
            lineColor.getPopupMenu().show(lineColor, 0, lineColor.getHeight()); // as a press on the button shows it
            Container swatches = (Container) ((Container) lineColor.getPopupMenu().getComponent(0)).getComponent(1);
            ((AbstractButton) swatches.getComponent(16)).doClick(0);
        });
        CraftDesktop.await("the line colour red", 10, () -> Color.red.equals(designer.getMap().getDefaultLineColor()));
        assertFalse(lineColor.getPopupMenu().isVisible());
    }

    /** Closing a modified map and answering Cancel to the save question keeps the designer open. */
    @Test
    public void mapDesignerClosedWithCancelStaysOpenWithItsChanges() throws Exception {
        final MapDesigner designer = (MapDesigner) CraftDesktop.open("MapDesigner", "views:single");
        SwingUtilities.invokeAndWait(() -> designer.getMap().add(new MapRectangle(new Rectangle2D.Double(9, 9, 50, 30))));
        SwingUtilities.invokeLater(() -> designer.closeWindow());
        press("Cancel");
        SwingUtilities.invokeAndWait(() -> { });
        boolean open = ApplicationManager.getInstance().getApplication(designer.getId()) == designer;
        SwingUtilities.invokeLater(() -> designer.closeWindow());
        if (open) {
            press("No");
        }
        assertTrue("the designer closed after Cancel", open);
        assertTrue(designer.getMap().isModified());
    }

    /** The properties of a map object show its Geometry tab. */
    @Test
    public void mapDesignerPropertiesOfAnObjectShowItsGeometry() throws Exception {
        final MapDesigner designer = (MapDesigner) CraftDesktop.open("MapDesigner", "views:single");
        final List<String> tabs = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            MapRectangle rectangle = new MapRectangle(new Rectangle2D.Double(9, 9, 50, 30));
            designer.getMap().add(rectangle);
            ObjectProperties sheet = new ObjectProperties(designer.getApplicationContext());
            sheet.showProperties(rectangle);
            for (int i = 0; i < sheet.getPane().getTabCount(); i++) {
                tabs.add(sheet.getPane().getTitleAt(i));
            }
            sheet.cancel();
        });
        SwingUtilities.invokeLater(() -> designer.closeWindow());
        press("No");
        assertTrue(tabs.toString(), tabs.contains("Geometry"));
    }

    /** Waits for a dialog with the button and presses it. */
    private static void press(final String text) throws Exception {
        final JButton[] button = new JButton[1];
        CraftDesktop.await("the button " + text, 30, () -> {
            for (Window w : Window.getWindows()) {
                button[0] = w.isShowing() && w instanceof Dialog ? button((Container) w, text) : null;
                if (button[0] != null) {
                    return true;
                }
            }
            return false;
        });
        click(button[0]);
    }

    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            JButton b = child instanceof JButton && text.equals(((JButton) child).getText()) ? (JButton) child
                : child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static void click(final JButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** The sequence numbers of the notifications. */
    private static Set<String> ids(AxxIterator it) {
        Set<String> ids = new HashSet<String>();
        while (it.hasNext()) {
            for (Object n : it.next_n(20)) {
                ids.add(String.valueOf(((Notification) n).getSequenceNumber()));
            }
        }
        it.close();
        return ids;
    }

    private static void awaitRows(String what, final AxxTableModel model, final Set<String> ids) throws Exception {
        CraftDesktop.await(what, 30, new CraftDesktop.Condition() {
            public boolean holds() {
                Set<String> shown = new HashSet<String>();
                int column = model.getColumnIndex("Id");
                for (int i = 0; column >= 0 && i < model.getRowCount(); i++) {
                    shown.add(String.valueOf(model.getValueAt(i, column)));
                }
                return shown.equals(ids);
            }
        });
    }

    /** A browser shows a form:// address in the form viewer. */
    @Test
    public void browserOpensAFormAddress() throws Exception {
        final Viewer browser = (Viewer) CraftDesktop.open("Browser",
            "address:'form://../res/forms/Folder.form?moid=\\'" + root + "\\''");
        CraftDesktop.await("the form viewer", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return browser.getCurrent() instanceof FormViewer
                    && "form".equals(browser.getCurrent().getAddress().getProtocol());
            }
        });
    }

    /**
     * A link opened in a new window, from a browser or from a form viewer of its own, opens a
     * browser at the link's address, its quoted value included.
     */
    @Test
    public void linkOpenedInANewWindowOpensABrowserAtItsAddress() throws Exception {
        final Address link = new Address("form://../res/forms/Folder.form?moid='" + root + "',title=Folder");
        IOpenLinks browser = (IOpenLinks) CraftDesktop.open("Browser", "address:'object://" + root + "'");
        IOpenLinks viewer = (IOpenLinks) CraftDesktop.open("FormViewer", "");
        for (final IOpenLinks window : new IOpenLinks[] {browser, viewer}) {
            final Set<Object> before = new HashSet<Object>(ApplicationManager.getInstance().getApplications().values());
            SwingUtilities.invokeAndWait(() -> window.openLinkInNewWindow(link));
            CraftDesktop.await("a browser at the link from " + window, 30, () -> {
                for (Object w : ApplicationManager.getInstance().getApplications().values().toArray()) {
                    if (!before.contains(w) && w instanceof Viewer && ((Viewer) w).getCurrent() instanceof FormViewer) {
                        Address shown = ((Viewer) w).getCurrent().getAddress();
                        return root.equals(shown.getMOID()) && "Folder".equals(shown.getParam("title"));
                    }
                }
                return false;
            });
        }
    }

    /** A left double click on the logo opens the browser (Viewer.Run), one window of its own. */
    @Test
    public void logoDoubleClickOpensTheBrowser() throws Exception {
        final EricssonLogo logo = new EricssonLogo();
        SwingUtilities.invokeAndWait(() -> {
            DesktopWindow open = ApplicationManager.getInstance().getSingleApplication("Viewer", Viewer.class);
            if (open != null) {
                open.dispose();
            }
            logo.dispatchEvent(new MouseEvent(logo, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
        });
        CraftDesktop.await("the browser shown", 30, () -> {
            DesktopWindow shown = ApplicationManager.getInstance().getSingleApplication("Viewer", Viewer.class);
            return shown != null && shown.isVisible();
        });
        SwingUtilities.invokeAndWait(() -> ApplicationManager.getInstance().getSingleApplication("Viewer", Viewer.class).dispose());
    }

    /** The attribute's value in the attributes viewer's table of the selected object. */
    private static Object value(AttributesViewer av, String name) {
        List<AxxTable> tables = new ArrayList<AxxTable>();
        collect(av.getContentPane(), tables);
        for (AxxTable t : tables) {
            if (t.getModel() instanceof AxxAttributeTableModel) {
                AxxAttributeTableModel m = (AxxAttributeTableModel) t.getModel();
                for (int i = 0; i < m.getRowCount(); i++) {
                    if (name.equals(String.valueOf(m.getValueAt(i, 0)))) {
                        return m.getValueAt(i, 1);
                    }
                }
            }
        }
        return null;
    }

    private static void collect(Container c, List<AxxTable> tables) {
        for (Component child : c.getComponents()) {
            if (child instanceof AxxTable) {
                tables.add((AxxTable) child);
            }
            if (child instanceof Container) {
                collect((Container) child, tables);
            }
        }
    }
}
