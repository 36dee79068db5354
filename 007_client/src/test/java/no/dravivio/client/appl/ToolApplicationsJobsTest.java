package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.pub.PUBEngine;
import no.dravivio.client.appl.bugreport.BugReport;
import no.dravivio.client.appl.codedropgenerator.CodedropGenerator;
import no.dravivio.client.appl.codedropgenerator.CodedropWizard;
import no.dravivio.client.appl.codedropgenerator.pages.PropertiesPage;
import no.dravivio.client.appl.codedropgenerator.pages.ZipPage;
import no.dravivio.client.appl.dbbrowser.DBbrowserTreeModel;
import no.dravivio.client.appl.dbbrowser.DBbrowserTreeNode;
import no.dravivio.client.appl.dbbrowser.wizard.GraphPublishingWizard;
import no.dravivio.client.appl.features.FeatureViewer;
import no.dravivio.client.appl.folder.FolderView;
import no.dravivio.client.appl.formdesigner.AttributeTable;
import no.dravivio.client.appl.formdesigner.AxxFormDesignerDocument;
import no.dravivio.client.appl.formdesigner.ElementBar;
import no.dravivio.client.appl.formdesigner.FormDesigner;
import no.dravivio.client.appl.formdesigner.TemplateAction;
import no.dravivio.client.appl.formviewer.FormViewer;
import no.dravivio.client.appl.formwizard.FormWizard;
import no.dravivio.client.appl.htmlviewer.HtmlViewer;
import no.dravivio.client.appl.logviewer.LogViewer;
import no.dravivio.client.appl.macroeditor.MacroEditor;
import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.pm.DateTimePicker;
import no.dravivio.client.appl.pm.MgtTreeSelector;
import no.dravivio.client.appl.pm.PMConfig;
import no.dravivio.client.appl.pm.PMViewer;
import no.dravivio.client.appl.pm.QueryToolbar;
import no.dravivio.client.appl.report.ReportViewer;
import no.dravivio.client.appl.report.TableReport;
import no.dravivio.client.appl.report.panels.JRViewerMod;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.appl.report.tabledata.AxxTableReportGenerator;
import no.dravivio.client.appl.template.TemplateTransferable;
import no.dravivio.client.gui.AxxHyperlink;
import no.dravivio.client.gui.AxxPopupButton;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.editors.MPLSLabelEditor;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormCallback;
import no.dravivio.client.gui.forms.elements.Attribute;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.db.Storage;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPLabel;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.PMRecordNotification;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool applications of the craft desktop (part 007: forms, macros, logs, reports, features,
 * bug report), each opened by its command string on the running desktop (CraftDesktop: AxxCraft
 * against a stand-in AXXEDGE), and what they show checked against the NE's data.
 */
public class ToolApplicationsJobsTest {

    private static final MOID ROOT =
        MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.AXXEDGE648,eqroot," + CraftDesktop.NE_IP + "]");

    @BeforeClass
    public static void startDesktop() throws Exception {
        // the user data of this JVM (PluginManager's data and settings) apart from the user's own
        System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString());
        CraftDesktop.start();
    }

    /** The text of every text component under the container. */
    private static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent) {
                sb.append(((JTextComponent) child).getText()).append('\n');
            } else if (child instanceof Container) {
                sb.append(texts((Container) child));
            }
        }
        return sb.toString();
    }

    /** The text of every label under the container. */
    private static String labels(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                sb.append(((JLabel) child).getText()).append('\n');
            } else if (child instanceof Container) {
                sb.append(labels((Container) child));
            }
        }
        return sb.toString();
    }

    /** The link of the text under the container, or null. */
    private static AxxHyperlink link(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AxxHyperlink && text.equals(((AxxHyperlink) child).getText())) {
                return (AxxHyperlink) child;
            }
            if (child instanceof Container && link((Container) child, text) != null) {
                return link((Container) child, text);
            }
        }
        return null;
    }

    /** Presses the button of the action under the container (e.g. a toolbar's "Add"). */
    static void press(Container c, final Action action) throws Exception {
        final List<AbstractButton> found = new ArrayList<AbstractButton>();
        collect(c, action, found);
        assertTrue(action.getValue(Action.NAME) + " has a button", !found.isEmpty() && found.get(0).isEnabled());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                found.get(0).doClick();
            }
        });
    }

    private static void collect(Container c, Action action, List<AbstractButton> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getAction() == action) {
                found.add((AbstractButton) child);
            } else if (child instanceof Container) {
                collect((Container) child, action, found);
            }
        }
    }

    /** The number of the NE's rows of the data set (and filter) the PM manager stored. */
    private static int storedRows(Integer dataset, String filter) throws Exception {
        return storedRows(ROOT, dataset, filter);
    }

    /** The number of the rows of the NE (root MOID) of the data set (and filter) the PM manager stored. */
    static int storedRows(MOID ne, Integer dataset, String filter) throws Exception {
        return storedRecords(ne, dataset, filter).size();
    }

    /** The rows of the NE (root MOID) of the data set (and filter) the PM manager stored. */
    private static List<Object> storedRecords(MOID ne, Integer dataset, String filter) throws Exception {
        AxxIterator rows = BSLookup.getPerformanceMonitoringManager().get(dataset, "NE='" + ne + "'" + filter);
        List<Object> records = new ArrayList<Object>();
        while (rows.hasNext()) {
            records.addAll(Arrays.asList(rows.next_n(100)));
        }
        rows.close();
        return records;
    }

    /** The PM configuration as the desktop's item opens it, once it read the monitors, and a row added. */
    static PMConfig pmConfigWithANewRow(final int kept) throws Exception {
        PMConfig pm = (PMConfig) CraftDesktop.open("PMConfig", "views:single");
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        final Action add = pm.getApplicationContext().getAction("Add");
        CraftDesktop.await("the monitors read", 30, () -> add.isEnabled() && table.getRowCount() == kept);
        press(pm.getToolbar(), add);
        return pm;
    }

    /**
     * The new row (kept) made a bandwidth monitor of 10 s, the LANX port S.P of the NE (root) in
     * its slot (of that class) selected in the source tree.
     */
    static void bandwidthMonitorOf(PMConfig pm, AxxTable table, final int kept, MOID ne, String slotClass, String lanx) throws Exception {
        bandwidthMonitorOf(pm, table, kept, ne, slotClass, new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:" + lanx, ne.getResourceId()));
    }

    /** The new row (kept) made a bandwidth monitor of 10 s, the port (its id ...:S.P) selected in the source tree. */
    static void bandwidthMonitorOf(PMConfig pm, AxxTable table, final int kept, MOID ne, String slotClass, MOID port) throws Exception {
        final AxxTableModel model = (AxxTableModel) table.getModel();
        final AxxEnum g826 = (AxxEnum) model.getRow(kept).get("MonitorType");
        SwingUtilities.invokeAndWait(() -> {
            model.setValueAt(new AxxEnum(1, g826.getConstraint()), kept, model.getColumnIndex("MonitorType"));
            model.setValueAt(10, kept, model.getColumnIndex("Interval"));
        });
        String id = port.getObjectId().getId();
        MOIDPath path = new MOIDPath(ne);
        path.add(new MOID(slotClass, "slot:" + id.substring(id.indexOf(':') + 1, id.indexOf('.')), ne.getResourceId()));
        path.add(port);
        CraftDesktop.find(pm.getUI(), ManagementTreePanel.class).setAddress(path);
    }

    /** "Add >>" takes the source selected in the tree (what), and Save keeps the new monitor. */
    static void saveWithTheSource(PMConfig pm, String what, final AxxMBTableMBean monitors, final int kept) throws Exception {
        final JButton addSource = button(pm.getUI(), "Add >>");
        CraftDesktop.await(what + " selectable as the source", 30, () -> addSource.isEnabled());
        SwingUtilities.invokeAndWait(() -> addSource.doClick());
        press(pm.getToolbar(), pm.getApplicationContext().getAction("Save"));
        CraftDesktop.await("the monitor kept", 30, () -> monitors.getRows().length == kept + 1);
    }

    /** The new monitor (row kept) deleted and saved through the window, which is then closed. */
    static void deleteTheNewMonitor(PMConfig pm, final AxxTable table, final AxxMBTableMBean monitors, final int kept) throws Exception {
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(kept, kept));
        press(pm.getToolbar(), pm.getApplicationContext().getAction("Delete"));
        final Action save = pm.getApplicationContext().getAction("Save");
        CraftDesktop.await("Save enabled by the delete", 30, () -> save.isEnabled());
        press(pm.getToolbar(), save);
        CraftDesktop.await("the monitor deleted", 30, () -> monitors.getRows().length == kept);
        pm.dispose();
    }

    /**
     * A G.826 monitor of the NE (root MOID) set up in the PM configuration (a new row, the NE taken
     * from the source tree, saved) has the PM manager store the rows of the NE's collector (at
     * least that many more 15 minute rows); the monitor is deleted again.
     */
    static void g826MonitorStores(final MOID ne, final int rows) throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final int stored = storedRows(ne, PMManagerMBean.DATASET_G826, " AND dataset='15min'");
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        saveWithTheSource(pm, "the NE", monitors, kept);
        CraftDesktop.await("the NE's counts collected", 60,
            () -> storedRows(ne, PMManagerMBean.DATASET_G826, " AND dataset='15min'") >= stored + rows);
        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * PM in the craft: the PM configuration opened as the desktop's item opens it reads the
     * monitors; the toolbar's Add gives a G.826 monitor row whose source tree shows the NE, which
     * "Add >>" takes as the source; Save keeps the monitor and the PM manager collects the NE's
     * G.826 counts from the stand-in at once (the RS and MS of ports 1.1 and 1.2, the VC4s of their
     * AUG-1s structured to TUG-3s, the VC12s of E1 ports 2.1-2.8: 14 rows); the PM viewer offers the
     * NE and its query from the date typed in (the stand-in's counts end 2008-05-01 11:45) shows the
     * collected rows with their counts. The monitor is deleted again through the window.
     */
    @Test
    public void pmMonitorSetUpInTheCraftCollectsRowsThePmViewerShows() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final int stored = storedRows(PMManagerMBean.DATASET_G826, " AND dataset='15min'");
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        assertEquals("G.826", ((AxxEnum) ((AxxTableModel) table.getModel()).getRow(kept).get("MonitorType")).getLabel());
        saveWithTheSource(pm, "the NE", monitors, kept);
        // not shown as MOID text: the sources are listed by label below the table
        assertFalse(((AxxTableColumnModel) table.getColumnModel()).isVisible("Source"));
        CraftDesktop.await("the NE's counts collected", 30, () -> storedRows(PMManagerMBean.DATASET_G826, " AND dataset='15min'") >= stored + 14);

        PMViewer viewer = (PMViewer) CraftDesktop.open("PMViewer", "views:single");
        QueryToolbar query = CraftDesktop.find(viewer.getUI(), QueryToolbar.class);
        final JComboBox nes = CraftDesktop.find(query, JComboBox.class);
        CraftDesktop.await("the NE offered", 30, () -> ROOT.equals(nes.getSelectedItem()));
        // the stand-in's period, typed as the field shows dates
        final JFormattedTextField from = CraftDesktop.find(CraftDesktop.find(query, DateTimePicker.class), JFormattedTextField.class);
        SwingUtilities.invokeAndWait(() -> from.setText("2008-05-01 00:00"));
        from.commitEdit();
        press(query, viewer.getApplicationContext().getAction("Query"));
        final NotificationContainer rows = viewer.getContainer(PMViewer.PM15MIN);
        CraftDesktop.await("the collected rows shown", 30, () -> rows.getTotalCount() > 0);
        // an MS row (the query's type) with the stand-in's near end background block errors
        assertEquals(21, ((AxxTableModel) rows.getModel()).getRow(0).get("BBENearEnd"));
        // at the viewer's width "Only valid" stands in the toolbar's overflow menu: unticked there,
        // the VC4s, whose counts the stand-in marks invalid, are listed too
        final JCheckBox valid = CraftDesktop.find(query, JCheckBox.class);
        SwingUtilities.invokeAndWait(() -> {
            AxxPopupButton overflow = (AxxPopupButton) query.getComponent(0);
            overflow.getPopupMenu().show(overflow, 0, overflow.getHeight());
            CraftDesktop.find(overflow.getPopupMenu(), JCheckBoxMenuItem.class).doClick(0);
            overflow.getPopupMenu().setVisible(false);
            for (Component c : query.getComponents()) {
                if (c instanceof JComboBox && "SDH VC4".equals(((JComboBox) c).getItemAt(2))) {
                    ((JComboBox) c).setSelectedIndex(2);
                }
            }
        });
        assertFalse(valid.isSelected());
        press(query, viewer.getApplicationContext().getAction("Query"));
        CraftDesktop.await("the VC4s' invalid rows shown", 30, () -> rows.getTotalCount() > 0
            && "Invalid".equals(((AxxTableModel) rows.getModel()).getRow(0).get("StatusNearEnd")));
        viewer.dispose();

        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * A bandwidth monitor set up in the PM configuration: the row's MonitorType made Bandwidth, a
     * LANX port of the NE taken from the source tree, an interval of 10 s; Save sets up the NE's
     * RMON probe of the port, the PM manager stores the port's utilisation an interval later, and
     * the PM viewer's bandwidth query shows it.
     */
    @Test
    public void bandwidthMonitorOnALanxPortCollectsRowsThePmViewerShows() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final int stored = storedRows(PMManagerMBean.DATASET_BW, "");
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        bandwidthMonitorOf(pm, table, kept, ROOT, "no.dravivio.im.AXXEDGE.slot.Slot", "3.1");
        saveWithTheSource(pm, "the port", monitors, kept);
        CraftDesktop.await("the port's utilisation collected", 60,
            () -> storedRows(PMManagerMBean.DATASET_BW, "") > stored);

        PMViewer viewer = (PMViewer) CraftDesktop.open("PMViewer", "views:single");
        SwingUtilities.invokeAndWait(() -> viewer.setSelectedPage(PMViewer.PMBandwidth));
        QueryToolbar query = CraftDesktop.find(viewer.getUI(), QueryToolbar.class);
        final JComboBox nes = CraftDesktop.find(query, JComboBox.class);
        CraftDesktop.await("the NE offered", 30, () -> ROOT.equals(nes.getSelectedItem()));
        press(query, viewer.getApplicationContext().getAction("Query"));
        final NotificationContainer rows = viewer.getContainer(PMViewer.PMBandwidth);
        CraftDesktop.await("the collected rows shown", 30, () -> rows.getTotalCount() > 0);
        // the stand-in's sample: 12,500,000 octets in 10 s of a 1000 Mbit/s port
        assertEquals(1.0, ((Number) ((AxxTableModel) rows.getModel()).getRow(0).get("Value")).doubleValue(), 0.01);
        viewer.dispose();

        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * A bandwidth monitor on the mapper's WANX port 3.3 takes the port's speed from its VC group
     * (50 VC12s in operation: 100 Mbit/s): the stand-in's sample (12,500,000 octets, 10,000
     * packets in 10 s) is stored as 10.2 %.
     */
    @Test
    public void bandwidthMonitorOnAWanxPortTakesTheSpeedOfItsVcGroup() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final MOID wanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", "wanx:3.3", ROOT.getResourceId());
        final int stored = samples(wanx).size();
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        bandwidthMonitorOf(pm, table, kept, ROOT, "no.dravivio.im.AXXEDGE.slot.Slot", wanx);
        saveWithTheSource(pm, "the port", monitors, kept);
        CraftDesktop.await("the port's utilisation collected", 60, () -> samples(wanx).size() > stored);
        assertEquals(10.2, samples(wanx).get(stored), 0.01);
        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /** The values of the port's bandwidth samples the PM manager stored. */
    private static List<Float> samples(MOID port) throws Exception {
        List<Float> values = new ArrayList<Float>();
        for (Object row : storedRecords(ROOT, PMManagerMBean.DATASET_BW, "")) {
            if (port.equals(((PMRecordNotification) row).getSource())) {
                values.add(((PMRecordNotification) row).getSampleValue());
            }
        }
        return values;
    }

    /**
     * The brand dialog's link, "System.Execute(id:web,params:...)", where no external applications
     * are configured: nothing is run, and the error says the configuration was not found.
     */
    @Test
    public void executeOfAnIdWithoutConfigurationSaysTheConfigurationIsMissing() throws Exception {
        SwingUtilities.invokeLater(() -> no.dravivio.client.gui.action.CommandManager.getInstance().execute(
            "System.Execute(id:web,params:'http://127.0.0.1/')", null));
        final Object[] message = new Object[1];
        CraftDesktop.await("the error shown", 30, () -> (message[0] = CraftDesktop.closeMessage()) != null);
        assertTrue(String.valueOf(message[0]), String.valueOf(message[0]).contains("Configuration for external applications was not found"));
    }

    /**
     * A toolbar given its preferred width, as its container gives it when there is room: every
     * button shows and the overflow arrow stays hidden.
     */
    @Test
    public void toolbarAtItsPreferredWidthShowsEveryButtonWithoutTheArrow() throws Exception {
        final List<String> hidden = new ArrayList<String>();
        final boolean[] arrow = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            Toolbar tb = new Toolbar("test", "Test");
            tb.setConstraints(new ToolbarConstraints(0, 0));
            tb.add(new JButton("One"));
            tb.add(new JButton("Two"));
            java.awt.Dimension d = tb.getPreferredSize();
            tb.setSize(d.width, d.height);
            tb.doLayout();
            arrow[0] = tb.isArrowVisible();
            // the arrow is the toolbar's first component
            for (int i = 1; i < tb.getComponentCount(); i++) {
                if (tb.getComponent(i).getWidth() == 0) {
                    hidden.add(((JButton) tb.getComponent(i)).getText());
                }
            }
        });
        assertFalse(arrow[0]);
        assertEquals("[]", hidden.toString());
    }

    /**
     * The PM viewer's tabs narrowed below the last two: the tab bar's last button (TabPages.LAST)
     * shows the last tab, Bandwidth RMON, first, not an earlier tab that fits.
     */
    @Test
    public void tabBarsLastButtonShowsThePmViewersLastTab() throws Exception {
        PMViewer viewer = (PMViewer) CraftDesktop.open("PMViewer", "views:single");
        final AxxTabScrollBar tabs = CraftDesktop.find(viewer.getUI(), AxxTabScrollBar.class);
        // drawn at their height: the tab rectangles setFirstPage reads are those shown
        CraftDesktop.await("the tabs drawn", 10, () -> tabs.getTab(PMViewer.PMBandwidth).rect.height > 0);
        SwingUtilities.invokeAndWait(() -> {
            tabs.setDividerLocation(90);
            tabs.doLayout();
            button(tabs, ">|").doClick();
        });
        CraftDesktop.await("the last tab shown first", 10, () -> tabs.getTab(PMViewer.PMBandwidth).rect.x == 0);
        viewer.dispose();
    }

    /**
     * A PM viewer tab duplicated through the tab bar's menu (right click, Duplicate) shows the
     * copy; choosing a fixed tab again shows that tab's rows.
     */
    @Test
    public void pmViewerTurnsBackFromADuplicatedTabToAFixedOne() throws Exception {
        final PMViewer viewer = (PMViewer) CraftDesktop.open("PMViewer", "views:single");
        final AxxTabScrollBar tabs = CraftDesktop.find(viewer.getUI(), AxxTabScrollBar.class);
        CraftDesktop.await("the tabs drawn", 10, () -> tabs.getTab(PMViewer.PMBandwidth).rect.height > 0);
        SwingUtilities.invokeAndWait(() -> {
            Component pages = tabs.getComponent(1);
            MouseEvent press = new MouseEvent(pages, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                5, 5, 1, true, MouseEvent.BUTTON3);
            for (MouseListener l : pages.getMouseListeners()) {
                l.mousePressed(press);
            }
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            for (Component c : menu.getComponents()) {
                if (c instanceof JMenuItem && "Duplicate".equals(((JMenuItem) c).getText())) {
                    ((JMenuItem) c).doClick(0);
                }
            }
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        assertEquals("Untitled", tabs.getSelectedName());
        SwingUtilities.invokeAndWait(() -> viewer.setSelectedPage(PMViewer.PM24HR));
        assertEquals(PMViewer.PM24HR, tabs.getSelectedName());
        assertSame(viewer.getContainer(PMViewer.PM24HR).getModel(),
            CraftDesktop.find(viewer.getUI(), AxxTable.class).getModel());
        viewer.dispose();
    }

    @Test
    public void featureViewerListsTheFeaturesOfTheNe() throws Exception {
        final FeatureViewer viewer = (FeatureViewer) CraftDesktop.open("FeatureViewer", "");
        CraftDesktop.await("the NE's feature 'bridge'", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                AxxTableModel model = (AxxTableModel) viewer.getTable().getModel();
                for (int i = 0; i < model.getRowCount(); i++) {
                    if ("bridge".equals(String.valueOf(model.getRow(i).get("Key")))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void formViewerShowsTheObjectOfTheForm() throws Exception {
        final FormViewer viewer = (FormViewer) CraftDesktop.open("FormViewer", "");
        CraftDesktop.run("FormViewer.Open(address:'form://../res/forms/Folder.form?moid=\\'" + ROOT + "\\'')");
        CraftDesktop.await("the NE's name in the form", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return viewer.getModel() != null
                       && "edge-1".equals(String.valueOf(viewer.getModel().getValue(ROOT, "NativeName")));
            }
        });
    }

    /** A form whose text holds a single percent sign (no key to fill in) loads as it stands. */
    @Test
    public void formWithASinglePercentSignLoads() throws Exception {
        File file = new File(Files.createTempDirectory("forms").toFile(), "Usage.form");
        Files.write(file.toPath(), ("<form title=\"Usage in %\">\n"
            + "    <attribute id=\"NativeName\" y=\"1\" title=\"Name\"/>\n</form>\n").getBytes("UTF-8"));
        AxxFormModel model = new AxxFormModel(new Address("form://" + file.getPath() + "?moid='" + ROOT + "'"));
        assertEquals("Usage in %", model.getRoot().getProperty("title"));
        assertNotNull(model.getNode("NativeName"));
    }

    /** The callback of a form whose validation fails. */
    public static class FailingValidation implements IFormCallback {
        public boolean validate(ApplicationContext appContext, MoAttributeList[] attributes) {
            throw new IllegalStateException("validation failed");
        }

        public void preSave(ApplicationContext appContext, MoAttributeList[] attributes) {
        }

        public void postSave(ApplicationContext appContext, MoAttributeList[] attributes) {
        }
    }

    /** A commit whose validation fails writes nothing to the NE. */
    @Test
    public void formCommitWritesNothingWhenTheValidationFails() throws Exception {
        File file = new File(Files.createTempDirectory("forms").toFile(), "Validated.form");
        Files.write(file.toPath(), ("<form title=\"Validated\" callback=\"" + FailingValidation.class.getName() + "\">\n"
            + "    <attribute id=\"Location\" y=\"1\" title=\"Location\"/>\n</form>\n").getBytes("UTF-8"));
        AxxFormModel model = new AxxFormModel(new Address("form://" + file.getPath() + "?moid='" + ROOT + "'"));
        String before = String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Location"));
        AxxFormNode location = model.getNode("Location");
        location.setValue(before + " unvalidated");
        location.setEdited(true);
        assertFalse("committed although the validation failed", model.commit(null));
        assertEquals(before, String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Location")));
    }

    @Test
    public void formWizardWalksItsWorkflowAndFinishWritesTheEditedValues() throws Exception {
        final FormWizard wizard = (FormWizard) CraftDesktop.run(
            "FormWizard.Run(address:'../res/workflows/comWiz.workflow?moid=\\'" + ROOT + "\\'')");
        assertEquals("Commissioning Wizard", wizard.getTitle());
        assertEquals(2, wizard.getModel().size());
        final AxxFormModel identity = (AxxFormModel) wizard.getModel().get(0);
        // every value of the first step fetched (a later fetched value would replace the edit)
        CraftDesktop.await("the NE's identity in the first step", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return identity.getNode("Location").getValue() != null && identity.getNode("Owner").getValue() != null
                       && "edge-1".equals(String.valueOf(identity.getNode("NativeName").getValue()));
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the form element after the label "Location" holds its editor: the text typed, Enter pressed
                JLabel label = labelled(wizard.getContentPane(), "Location");
                List<Component> row = java.util.Arrays.asList(label.getParent().getComponents());
                JTextField location = CraftDesktop.find((Attribute) row.get(row.indexOf(label) + 1), JTextField.class);
                assertTrue("the location is not editable", location != null && location.isEditable());
                location.setText("Rack 9");
                location.postActionEvent();
                assertTrue(identity.getNode("Location").isEdited());
                button(wizard.getContentPane(), "Next >").doClick();
                assertEquals("Summary", ((AxxFormModel) wizard.getModel().get(1)).getRoot().getProperty("title"));
                assertTrue(!button(wizard.getContentPane(), "Next >").isEnabled() && button(wizard.getContentPane(), "< Back").isEnabled());
                button(wizard.getContentPane(), "Finish").doClick();
            }
        });
        CraftDesktop.await("the edited location written to the NE", 30, new CraftDesktop.Condition() {
            public boolean holds() throws Exception {
                return "Rack 9".equals(String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Location")));
            }
        });
        CraftDesktop.await("the wizard closed", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return !wizard.getContentPane().isShowing();
            }
        });
    }

    /**
     * The slot/port/label editor as a form's editor: its field shows the value padded to its mask,
     * and Enter in that field tells the form's listener, which reads the value typed.
     */
    @Test
    public void mplsLabelEditorOfAFormShowsAndTellsItsValue() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final MPLSLabelEditor editor = new MPLSLabelEditor();
            JFormattedTextField field = (JFormattedTextField) editor.getFormComponent(null, null, null, new SPLabel("3/12/42"));
            assertEquals("03/12/000042", field.getText());
            final List<Object> told = new ArrayList<Object>();
            editor.addActionListener(e -> told.add(editor.getCellEditorValue()));
            field.setText("04/12/000042");
            field.postActionEvent();
            assertEquals(Arrays.asList(new SPLabel("4/12/42")), told);
        });
    }

    /** The label of the text in the window. */
    private static JLabel labelled(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())) {
                return (JLabel) child;
            }
            JLabel l = child instanceof Container ? labelled((Container) child, text) : null;
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** The button of the text in the window. */
    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            JButton b = child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * The codedrop generator's wizard (as CodedropWizardRunner opens it), walked to its first
     * page, keeps within the screen: its buttons stay on it.
     */
    @Test
    public void codedropWizardStaysWithinTheScreen() throws Exception {
        final CodedropWizard wizard = new CodedropWizard();
        SwingUtilities.invokeAndWait(() -> wizard.initUI());
        SwingUtilities.invokeLater(() -> wizard.setVisible(true)); // modal
        CraftDesktop.await("the wizard", 30, () -> wizard.getNextButton().isShowing());
        SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
        Rectangle bounds = SwingUtilities.getWindowAncestor(wizard.getNextButton()).getBounds();
        SwingUtilities.invokeAndWait(() -> wizard.dispose());
        assertTrue(bounds.toString(), new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()).contains(bounds));
    }

    /**
     * An error dialog of the codedrop generator with its Details open (as the last one was left)
     * keeps within the screen, however long the line of its trace.
     */
    @Test
    public void exceptionDialogWithItsDetailsOpenStaysWithinTheScreen() throws Exception {
        Field expanded = ExceptionDialog.class.getDeclaredField("expanded");
        expanded.setAccessible(true);
        expanded.set(null, Boolean.TRUE);
        Exception e = new Exception("x".repeat(500));
        ExceptionDialog[] d = new ExceptionDialog[1];
        Rectangle[] bounds = new Rectangle[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = ExceptionDialog.createDialog(null, "Zip Error", "Unable to create ZIP file", e, false);
            d[0].show();
        });
        try {
            // the window system may report the size of the first pack for a moment after show()
            CraftDesktop.await("the dialog within the screen", 10, () -> {
                SwingUtilities.invokeAndWait(() -> bounds[0] = d[0].getBounds());
                return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()).contains(bounds[0]);
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> d[0].dispose());
        }
    }

    /**
     * The codedrop generator's wizard: Next on its first page with the fields empty fails (the
     * search page has no labels to search), and Next once they are given shows the search page,
     * which finds the view's files (through cleartool, the stand-in of stubs/bin), and Finish zips
     * them.
     */
    @Test
    public void codedropWizardFindsAndZipsTheViewsFilesAfterAFailedNext() throws Exception {
        final File view = Files.createTempDirectory("view").toFile();
        Files.write(new File(view, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(view, "b.java").toPath(), "b".getBytes());
        final File zipFile = new File(view.getParentFile(), view.getName() + ".zip");
        final CodedropWizard wizard = new CodedropWizard();
        SwingUtilities.invokeAndWait(() -> wizard.initUI());
        SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
        try {
            SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
        } catch (InvocationTargetException e) {
            // the search page fails without labels
        }
        wizard.setEnv(PropertiesPage.ATTR_VIEW, view.getPath());
        wizard.setEnv(PropertiesPage.ATTR_FROMLABEL, "R1");
        wizard.setEnv(PropertiesPage.ATTR_TOLABEL, "R2");
        wizard.setEnv(PropertiesPage.ATTR_GENERATE_REPORT, Boolean.TRUE);
        SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
        assertEquals("Search for Files", wizard.getCurrentPage().getTitle());
        CraftDesktop.await("the search", 30, () -> labels(wizard.getCurrentPage()).contains("Found 2 files:"));
        SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
        wizard.setEnv(ZipPage.ATTR_ZIPFILE, zipFile.getPath());
        SwingUtilities.invokeAndWait(() -> wizard.getFinishButton().doClick());
        CraftDesktop.await("the zip file", 30, () -> labels(wizard.getContentPane()).contains("Created  " + zipFile));
        SwingUtilities.invokeAndWait(() -> wizard.dispose());
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertNotNull(zip.getEntry(new File(view, "a.txt").getPath()));
            assertNotNull(zip.getEntry(new File(view, "b.java").getPath()));
        }
    }

    /**
     * The codedrop generator run from its main (view, labels, zip file) zips the view's files and
     * reports no failure.
     */
    @Test
    public void codedropGeneratorMainZipsTheViewsFiles() throws Exception {
        final File view = Files.createTempDirectory("view").toFile();
        Files.write(new File(view, "a.txt").toPath(), "a".getBytes());
        final File zipFile = new File(view.getParentFile(), view.getName() + ".zip");
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CodedropGenerator.main(new String[] {view.getPath(), "R1", "R2", zipFile.getPath()});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Created " + zipFile));
        assertFalse(printed.toString(), printed.toString().contains("Unable"));
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertNotNull(zip.getEntry(new File(view, "a.txt").getPath()));
        }
    }

    @Test
    public void dbBrowserOfThePublishingWizardListsTheMapStorage() throws Exception {
        final DirectoryView maps = Storage.getDirectoryView("map");
        final ResourceDescriptor folder = maps.createDirectory(maps.getRoot(), "browsed-" + System.currentTimeMillis());
        final GraphPublishingWizard wizard = (GraphPublishingWizard) CraftDesktop.open("GraphPublishingWizard",
            "views:single,onClose:dispose");
        List<File> sources = new ArrayList<File>();
        sources.add(File.createTempFile("source", ".map"));
        wizard.getEngine().set(PUBEngine.ATT_SOURCE_LIST, sources);
        final AxxTree[] tree = new AxxTree[1];
        for (int i = 0; i < 10 && tree[0] == null; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    wizard.getNextButton().doClick();
                    AxxTree t = CraftDesktop.find(wizard.getContentPane(), AxxTree.class);
                    tree[0] = t != null && t.isShowing() && t.getModel() instanceof DBbrowserTreeModel ? t : null;
                }
            });
        }
        assertNotNull("no Destination page with the storage's tree", tree[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DBbrowserTreeNode root = (DBbrowserTreeNode) tree[0].getModel().getRoot();
                DBbrowserTreeNode found = null;
                for (int i = 0; i < root.getChildCount(); i++) {
                    DBbrowserTreeNode child = (DBbrowserTreeNode) root.getChildAt(i);
                    found = folder.equals(child.getResourceDescriptor()) ? child : found;
                }
                assertNotNull("the folder " + folder + " is not listed", found);
                tree[0].setSelectionPath(new TreePath(found.getPath()));
            }
        });
        assertEquals(folder, wizard.getEngine().get(PUBEngine.ATT_DESTINATION_DIR));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.getCancelButton().doClick();
            }
        });
        maps.deleteResource(folder);
    }

    @Test
    public void macroEditorRunsAMacroAndShowsTheLineOfAnError() throws Exception {
        final MacroEditor editor = (MacroEditor) CraftDesktop.open("MacroEditor", "views:single");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.setText("out.println('open: ' + apps.getApplication('MacroEditor').getTitle());\n");
                editor.run();
            }
        });
        assertTrue(texts(editor.getContentPane()), texts(editor.getContentPane()).contains("open: "));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.setText("var a = 1;\nnoSuchFunction(a);\n");
                editor.run();
            }
        });
        assertTrue(texts(editor.getContentPane()), texts(editor.getContentPane()).contains("Error at line 2"));
    }

    @Test
    public void macroEditorShowsTheRestOfACommentAsCodeOnceItsOpeningIsDeleted() throws Exception {
        final MacroEditor editor = (MacroEditor) CraftDesktop.open("MacroEditor", "views:single");
        final boolean[] italic = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.setText("/* note\nvar a = 1; */\n");
                StyledDocument doc = (StyledDocument) editor.getTextArea().getDocument();
                try {
                    doc.remove(0, 2);
                    italic[0] = StyleConstants.isItalic(doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf("var")).getAttributes());
                } catch (BadLocationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertFalse("the line after the deleted /* is still coloured as a comment", italic[0]);
    }

    @Test
    public void logViewerShowsTheMessagesOfTheClient() throws Exception {
        final LogViewer viewer = (LogViewer) CraftDesktop.open("LogViewer", "views:single");
        // logged as the client logs (logging.properties hands its events to the viewer)
        Logger.getLogger("client.appl.test").warn("log viewer test message");
        CraftDesktop.await("the message in the log", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                AxxTableModel model = (AxxTableModel) viewer.getTable().getModel();
                for (int i = 0; i < model.getRowCount(); i++) {
                    if (String.valueOf(model.getRow(i).get("Message")).contains("log viewer test message")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void htmlViewerShowsAPageInTheSwingPane() throws Exception {
        final File page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), "<html><body><h1>Stand-in NE</h1></body></html>".getBytes("UTF-8"));
        final HtmlViewer viewer = (HtmlViewer) CraftDesktop.open("HtmlViewer", "");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.open(page.getAbsolutePath());
            }
        });
        CraftDesktop.await("the page in the viewer", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return texts(viewer.getContentPane()).contains("Stand-in NE");
            }
        });
    }

    @Test
    public void bugReportWritesItsZipFile() throws Exception {
        final File dir = new File("../res/bugreports");
        final int before = dir.exists() ? dir.list().length : 0;
        final BugReport report = (BugReport) CraftDesktop.open("BugReport", "");
        CraftDesktop.await("the modules' data", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return !texts(report.getContentPane()).isEmpty();
            }
        });
        final AxxHyperlink save = link(report.getContentPane(), "Save");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (ActionListener l : save.getListeners(ActionListener.class)) {
                    l.actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "Save"));
                }
            }
        });
        // the file is complete once the report tells where it saved it (after closing the zip)
        CraftDesktop.await("the report's saved message", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return labels(report.getContentPane()).contains("Bug report saved in: ");
            }
        });
        assertTrue(dir.list().length > before);
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".bug.zip")) {
                try (ZipFile zip = new ZipFile(f)) {
                    assertTrue(f + " is empty", zip.size() > 0);
                }
                f.delete();
            }
        }
        dir.delete();
    }

    /** A module whose box is unchecked is left out of the bug report's zip file. */
    @Test
    public void bugReportLeavesOutAnUncheckedModule() throws Exception {
        final File dir = new File("../res/bugreports");
        final BugReport report = (BugReport) CraftDesktop.open("BugReport", "");
        final List<JCheckBox> checked = new ArrayList<JCheckBox>();
        CraftDesktop.await("the modules' data", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                checked.clear();
                checkedBoxes(report.getContentPane(), checked);
                return !labels(report.getContentPane()).contains("Retrieving information...") && !checked.isEmpty();
            }
        });
        final AxxHyperlink save = link(report.getContentPane(), "Save");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                checked.get(0).doClick();
                for (ActionListener l : save.getListeners(ActionListener.class)) {
                    l.actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "Save"));
                }
            }
        });
        CraftDesktop.await("the report's saved message", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return labels(report.getContentPane()).contains("Bug report saved in: ");
            }
        });
        int entries = -1;
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".bug.zip")) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(f.toPath()))) {
                    for (entries = 0; zip.getNextEntry() != null; entries++) {
                    }
                }
                f.delete();
            }
        }
        dir.delete();
        assertEquals(checked.size() - 1, entries);
    }

    /** The enabled, checked boxes under the container. */
    private static void checkedBoxes(Container c, List<JCheckBox> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JCheckBox && ((JCheckBox) child).isEnabled() && ((JCheckBox) child).isSelected()) {
                found.add((JCheckBox) child);
            } else if (child instanceof Container) {
                checkedBoxes((Container) child, found);
            }
        }
    }

    @Test
    public void mgtSetAttributesSetsTheNeAndRefusesABadValue() throws Exception {
        CraftDesktop.run("Mgt.SetAttributes(moid:'" + ROOT + "',Location:'Rack 7')");
        assertEquals("Rack 7", String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Location")));
        Object role = String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Role"));
        try {
            CraftDesktop.run("Mgt.SetAttributes(moid:'" + ROOT + "',Role:'nonsense')");
            fail("a value outside the enum was set");
        } catch (IllegalStateException expected) {
            assertEquals(role, String.valueOf(MgtUtil.getInstance().getAttribute(ROOT, "Role")));
        }
    }

    @Test
    public void formDesignerShowsAnAddedElementSavesAndReopensTheForm() throws Exception {
        final FormDesigner designer = (FormDesigner) CraftDesktop.open("FormDesigner", "");
        final AxxFormDesignerDocument doc =
            (AxxFormDesignerDocument) designer.getApplicationContext().get(AxxFormDesignerDocument.class);
        final File file = new File(Files.createTempDirectory("forms").toFile(), "Designed.form");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                doc.addElement("header");
                AxxFormNode[] nodes = doc.getModel().getAllNodes();
                assertNotNull("no component for the added header", doc.getComponent(nodes[nodes.length - 1]));
                try {
                    designer.save(file.getPath());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        CraftDesktop.await("the saved form", 30, new CraftDesktop.Condition() {
            public boolean holds() throws Exception {
                return file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<header");
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    designer.newaction();
                    designer.open(file.getPath());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                AxxFormNode[] nodes = doc.getModel().getAllNodes();
                assertEquals("header", nodes[nodes.length - 1].getTag());
            }
        });
    }

    /**
     * With an element of a tag the designer doesn't know selected, an element added goes under
     * the form.
     */
    @Test
    public void formDesignerAddsUnderTheFormWithAnUnknownElementSelected() throws Exception {
        final FormDesigner designer = (FormDesigner) CraftDesktop.open("FormDesigner", "");
        final AxxFormDesignerDocument doc =
            (AxxFormDesignerDocument) designer.getApplicationContext().get(AxxFormDesignerDocument.class);
        final File file = new File(Files.createTempDirectory("forms").toFile(), "Unknown.form");
        Files.write(file.toPath(), "<form title=\"Unknown\">\n    <gadget y=\"1\"/>\n</form>\n".getBytes("UTF-8"));
        final Component[] gadget = new Component[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                designer.open(file.getPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            AxxFormNode[] nodes = doc.getModel().getAllNodes();
            gadget[0] = doc.getComponent(nodes[nodes.length - 1]);
        });
        // a press on it selects it
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new MouseEvent(gadget[0], MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
        SwingUtilities.invokeAndWait(() -> {
            assertSame(gadget[0], doc.getSelectedItem());
            doc.addElement("header");
            AxxFormNode[] nodes = doc.getModel().getAllNodes();
            assertEquals("header", nodes[nodes.length - 1].getTag());
            assertSame(doc.getModel().getRoot(), nodes[nodes.length - 1].getParent());
        });
    }

    /** Insets and weight typed into the attribute table of a header of a form lay the header out. */
    @Test
    public void formDesignerLaysOutAHeaderByTheInsetsAndWeightTypedIn() throws Exception {
        final FormDesigner designer = (FormDesigner) CraftDesktop.open("FormDesigner", "");
        final AxxFormDesignerDocument doc =
            (AxxFormDesignerDocument) designer.getApplicationContext().get(AxxFormDesignerDocument.class);
        final AttributeTable attributes = CraftDesktop.find(designer.getContentPane(), AttributeTable.class);
        SwingUtilities.invokeAndWait(() -> {
            designer.newaction();
            doc.addElement("header");
            for (int row = 0; row < attributes.getModel().getRowCount(); row++) {
                Object name = attributes.getModel().getValueAt(row, 0);
                if (name.equals("insets") || name.equals("weight")) {
                    attributes.getModel().setValueAt(name.equals("insets") ? "5,6,7,8" : "0.5,0.25", row, 1);
                }
            }
            AxxFormNode[] nodes = doc.getModel().getAllNodes();
            Component header = doc.getComponent(nodes[nodes.length - 1]);
            GridBagConstraints c = ((GridBagLayout) header.getParent().getLayout()).getConstraints(header);
            assertEquals(new Insets(5, 6, 7, 8), c.insets);
            assertEquals(0.25, c.weighty, 0);
        });
    }

    /** A button of the form designer's palette dragged carries the tag of its element. */
    @Test
    public void formDesignerPaletteButtonDraggedCarriesItsElementsTag() throws Exception {
        final FormDesigner designer = (FormDesigner) CraftDesktop.open("FormDesigner", "");
        ElementBar bar = CraftDesktop.find(designer.getContentPane(), ElementBar.class);
        Field field = ElementBar.class.getDeclaredField("dragListener");
        field.setAccessible(true);
        final DragGestureListener listener = (DragGestureListener) field.get(bar);
        final Transferable[] dragged = new Transferable[1];
        DragSource source = new DragSource() {
            public void startDrag(DragGestureEvent trigger, Cursor cursor, Transferable t, DragSourceListener l) {
                dragged[0] = t;
            }
        };
        AbstractButton label = paletteButton(bar, "label");
        final DragGestureEvent drag = new DragGestureEvent(new DragGestureRecognizer(source, label, DnDConstants.ACTION_COPY) {
            protected void registerListeners() {
            }

            protected void unregisterListeners() {
            }
        }, DnDConstants.ACTION_COPY, new Point(5, 5),
            Arrays.asList(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
        SwingUtilities.invokeAndWait(() -> listener.dragGestureRecognized(drag));
        assertEquals("label", dragged[0].getTransferData(TemplateTransferable.templateFlavor));
    }

    /** The palette's button of the element of the tag, or null. */
    private static AbstractButton paletteButton(Container c, String tag) {
        for (Component child : c.getComponents()) {
            AbstractButton b = child instanceof AbstractButton && ((AbstractButton) child).getAction() instanceof TemplateAction
                && tag.equals(((TemplateAction) ((AbstractButton) child).getAction()).getTag()) ? (AbstractButton) child
                : child instanceof Container ? paletteButton((Container) child, tag) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void reportViewerRunsTheAlarmLogReport() throws Exception {
        final long start = System.currentTimeMillis();
        final ReportViewer viewer = (ReportViewer) CraftDesktop.open("ReportViewer", "");
        final AxxHyperlink newReport = link(viewer.getContentPane(), "New report");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (ActionListener l : newReport.getListeners(ActionListener.class)) {
                    l.actionPerformed(new ActionEvent(newReport, ActionEvent.ACTION_PERFORMED, "New report"));
                }
            }
        });
        // after the page has selected its first type
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CraftDesktop.find(viewer.getContentPane(), JComboBox.class).setSelectedItem("Alarm log");
            }
        });
        CraftDesktop.run("ReportViewer.RunTemplate()");
        CraftDesktop.await("the report shown", 60, new CraftDesktop.Condition() {
            public boolean holds() {
                return CraftDesktop.find(viewer.getContentPane(), JRViewerMod.class) != null;
            }
        });
        // the report shown is kept among the last reports
        File last = null;
        for (File f : new File("../datastore/lastreports").listFiles()) {
            if (f.getName().startsWith("Alarm log") && f.lastModified() >= start - 1000) {
                last = f;
            }
        }
        StringBuilder text = new StringBuilder();
        for (Object page : ((JasperPrint) JRLoader.loadObject(last)).getPages()) {
            for (Object e : ((JRPrintPage) page).getElements()) {
                if (e instanceof JRPrintText) {
                    text.append(((JRPrintText) e).getText()).append(' ');
                }
            }
        }
        // not left among the last reports of the programs run from bin/
        last.delete();
        assertTrue(text.toString(), text.toString().contains(CraftDesktop.NE_IP));
    }

    /** A table window that prints offers the print preview of its table in its File menu. */
    @Test
    public void tableReportShowsTheTableOfAWindow() throws Exception {
        final FeatureViewer features = (FeatureViewer) CraftDesktop.open("FeatureViewer", "views:single");
        CraftDesktop.await("the features", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return features.getTable().getModel().getRowCount() > 0;
            }
        });
        final boolean[] offered = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Component item : features.getFileMenu().getMenuComponents()) {
                    if (item instanceof AbstractButton && "Print preview".equals(((AbstractButton) item).getText())) {
                        offered[0] = true;
                        ((AbstractButton) item).doClick();
                    }
                }
            }
        });
        assertTrue(offered[0]);
        final TableReport report = (TableReport) CraftDesktop.run("TableReport.Run(views:single)");
        CraftDesktop.await("the table report", 120, new CraftDesktop.Condition() {
            public boolean holds() {
                return CraftDesktop.find(report.getContentPane(), JRViewerMod.class) != null;
            }
        });
    }

    /**
     * The table report of a wide table (20 columns 75 wide, on landscape pages as the table window
     * asks): every column gets its header, one column gap apart, on a landscape page.
     */
    @Test
    public void tableReportKeepsEveryColumnOfAWideTable() throws Exception {
        String[] names = new String[20];
        String[] row = new String[20];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Column" + i;
            row[i] = "value" + i;
        }
        AxxTable table = new AxxTable(new DefaultTableModel(new Object[][] {row}, names));
        for (int i = 0; i < names.length; i++) {
            table.getColumnModel().getColumn(i).setWidth(75);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(AxxTableReportGenerator.ORIENTATION, AxxTableReportGenerator.LANDSCAPE);
        params.put(AxxTableReportGenerator.REPORTTITLE, "Wide table");
        JasperPrint print = AxxTableReportGenerator.getPrintObject(table, params);
        assertEquals(JRReport.ORIENTATION_LANDSCAPE, print.getOrientation());
        List<String> headers = new ArrayList<String>();
        for (Object e : ((JRPrintPage) print.getPages().get(0)).getElements()) {
            if (e instanceof JRPrintText && ((JRPrintText) e).getText().startsWith("Column")) {
                headers.add(((JRPrintText) e).getText());
            }
        }
        assertEquals(Arrays.asList(names), headers);
    }

    @Test
    public void folderViewShowsTheFoldersOfItsFile() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FolderView.main(null);
            }
        });
        CraftDesktop.await("the Tools folder with its items", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && link(w, "Macro Editor") != null && link(w, "Log Viewer") != null) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The source of a saved monitor selected in the source list as the keyboard selects it (a
     * selection change not flagged as adjusting) enables Remove.
     */
    @Test
    public void pmSourceSelectedFromTheKeyboardEnablesRemove() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        saveWithTheSource(pm, "the NE", monitors, kept);
        MgtTreeSelector selector = CraftDesktop.find(pm.getUI(), MgtTreeSelector.class);
        final JList sources = CraftDesktop.find(selector, JList.class);
        final JButton remove = button(selector, "Remove");
        CraftDesktop.await("the NE listed as the source", 30, () -> sources.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(() -> sources.setSelectedIndex(0));
        assertTrue("Remove enabled", remove.isEnabled());
        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * The Interval cell of a G.826 monitor row shows "15 min" and its list offers "24 hr"; chosen
     * and saved, the monitor is read again with "24 hr".
     */
    @Test
    public void g826IntervalCellOffersAndTakes24Hours() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        final PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        final AxxTableModel model = (AxxTableModel) table.getModel();
        final int interval = table.convertColumnIndexToView(model.getColumnIndex("Interval"));
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(kept, interval, new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            JComboBox list = (JComboBox) table.getEditorComponent();
            assertEquals("15 min", list.getSelectedItem());
            list.showPopup();
            assertEquals("24 hr", list.getItemAt(1));
            list.setSelectedItem("24 hr");
        });
        saveWithTheSource(pm, "the NE", monitors, kept);
        final Action refresh = pm.getApplicationContext().getAction("Refresh");
        CraftDesktop.await("the window ready again", 30, () -> refresh.isEnabled());
        press(pm.getToolbar(), refresh);
        CraftDesktop.await("the monitor read with 24 hr", 30, () -> refresh.isEnabled()
            && model.getRowCount() == kept + 1 && "24 hr".equals(String.valueOf(model.getRow(kept).get("Interval"))));
        deleteTheNewMonitor(pm, table, monitors, kept);
    }

    /**
     * A bandwidth monitor's Interval cell emptied and typed again (30), as with Enter in the
     * table: Save keeps the monitor, and the interval the PM configuration holds and the window
     * reads back is the number.
     */
    @Test
    public void retypedBandwidthIntervalIsSavedAndReadBackAsTheNumber() throws Exception {
        final AxxMBTableMBean monitors = BSLookup.getPMConfigTable();
        final int kept = monitors.getRows().length;
        PMConfig pm = pmConfigWithANewRow(kept);
        final AxxTable table = CraftDesktop.find(pm.getUI(), AxxTable.class);
        final AxxTableModel model = (AxxTableModel) table.getModel();
        final AxxEnum g826 = (AxxEnum) model.getRow(kept).get("MonitorType");
        final int interval = table.convertColumnIndexToView(model.getColumnIndex("Interval"));
        SwingUtilities.invokeAndWait(() -> {
            model.setValueAt(new AxxEnum(1, g826.getConstraint()), kept, model.getColumnIndex("MonitorType"));
            for (String typed : new String[] {"", "30"}) {
                assertTrue(table.editCellAt(kept, interval, new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
                ((JTextComponent) table.getEditorComponent()).setText(typed);
                table.getCellEditor().stopCellEditing();
            }
        });
        MOIDPath port = new MOIDPath(ROOT);
        port.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:3", ROOT.getResourceId()));
        port.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:3.2", ROOT.getResourceId()));
        CraftDesktop.find(pm.getUI(), ManagementTreePanel.class).setAddress(port);
        saveWithTheSource(pm, "the port", monitors, kept);
        assertEquals(30, MgtUtil.getInstance().getAttribute(monitors.getRows()[kept], "Interval"));
        CraftDesktop.await("the interval read back", 30, () -> Integer.valueOf(30).equals(model.getRow(kept).get("Interval")));

        deleteTheNewMonitor(pm, table, monitors, kept);
    }
}
