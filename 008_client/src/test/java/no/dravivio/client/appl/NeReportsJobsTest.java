package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import no.dravivio.client.appl.auditlog.AuditLogViewer;
import no.dravivio.client.appl.runningconfig.RunningConfig;
import no.dravivio.client.appl.topologyeditor.PortTree;
import no.dravivio.client.appl.topologyeditor.TopologyEditor;
import no.dravivio.client.appl.topologyeditor.cmd.ValidateLinkAction;
import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.PortTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.CommitAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Screens of the craft desktop (part 008): the running configuration, the NE's audit log and
 * the topology editor, opened by their command strings on the running desktop (CraftDesktop:
 * AxxCraft against a stand-in AXXEDGE).
 */
public class NeReportsJobsTest {

    private static final MOID DEVICE =
        MOID.createMOID("MOID[no.dravivio.im.AXXEDGE.device.Device,device," + CraftDesktop.NE_IP + "]");

    @BeforeClass
    public static void startDesktop() throws Exception {
        CraftDesktop.start();
    }

    /**
     * The running configuration shows the craft's profile and services; Save of the report, never
     * saved before, asks for a file (Save As) and writes it there.
     */
    @Test
    public void runningConfigurationIsShownAndSaved() throws Exception {
        final RunningConfig window = (RunningConfig) CraftDesktop.open("RunningConfig", "views:single");
        CraftDesktop.await("the running configuration", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return window.getText().contains("Profile: AxxCraft")
                    && window.getApplicationContext().getAction(SaveAsAction.class).isEnabled();
            }
        });
        assertTrue(window.getText().contains("ManagementServer (no.dravivio.mgt.impl.ManagementServerImpl)"));
        final File file = new File(Files.createTempDirectory("running-config").toFile(), "running-config.txt");
        SwingUtilities.invokeLater(() -> window.getApplicationContext().getAction(SaveAction.class)
            .actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "Save")));
        CraftDesktop.await("the file chooser of Save As", 30, () -> {
            for (Window w : Window.getWindows()) {
                JFileChooser chooser = w.isShowing() ? CraftDesktop.find((Container) w, JFileChooser.class) : null;
                if (chooser != null) {
                    SwingUtilities.invokeAndWait(() -> {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                    });
                    return true;
                }
            }
            return false;
        });
        CraftDesktop.await("the saved report", 30, () -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Profile: AxxCraft"));
        window.dispose();
    }

    /** A set on the NE shows in the NE's audit log, its message naming the attribute. */
    @Test
    public void auditLogShowsASetOnTheNe() throws Exception {
        final long start = System.currentTimeMillis();
        Object reporting = MgtUtil.getInstance().getAttribute(DEVICE, "AlarmReporting");
        MgtUtil.getInstance().setAttribute(DEVICE, "AlarmReporting", reporting);
        AuditLogViewer viewer = (AuditLogViewer) CraftDesktop.open("AuditLogViewer", "views:single");
        final TableModel records = viewer.getContainer(AuditLogViewer.AUDIT_LOG).getModel();
        CraftDesktop.await("the audit record of the set", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                for (int r = 0; r < records.getRowCount(); r++) {
                    if (String.valueOf(value(records, r, "Attributes")).contains("AlarmReporting")
                        && String.valueOf(value(records, r, "Message")).contains("AlarmReporting")
                        && ((Date) value(records, r, "EmsTime")).getTime() >= start) {
                        return true;
                    }
                }
                return false;
            }
        });
        viewer.dispose();
    }

    /** A row edited in its table, as the Browser's table view saves it (editRows), has one record in the audit log. */
    @Test
    public void auditLogHasOneRecordOfARowEditedInItsTable() throws Exception {
        final long start = System.currentTimeMillis();
        MOID vlanRoot = new MOID("no.dravivio.im.AXXEDGE.bridge.VLANRoot", "vlanRoot", DEVICE.getResourceId());
        AxxMBTableMBean vlans = (AxxMBTableMBean) MBeanProxy.createInstance(
            ((AttRef) MgtUtil.getInstance().getAttribute(vlanRoot, "VLAN")).getMoid(), MgtUtil.getInstance().getMgtService());
        MoAttributeList row = new MoAttributeList(vlans.getRows()[0]);
        row.add("Description", "edited");
        vlans.editRows(new MoAttributeList[] {row}).close();
        AuditLogViewer viewer = (AuditLogViewer) CraftDesktop.open("AuditLogViewer", "views:single");
        final TableModel records = viewer.getContainer(AuditLogViewer.AUDIT_LOG).getModel();
        final int[] found = new int[1];
        CraftDesktop.await("the audit record of the edit", 30, () -> {
            found[0] = 0;
            for (int r = 0; r < records.getRowCount(); r++) {
                if (String.valueOf(value(records, r, "Attributes")).contains("Description")
                    && ((Date) value(records, r, "EmsTime")).getTime() >= start) {
                    found[0]++;
                }
            }
            return found[0] > 0;
        });
        assertEquals(1, found[0]);
        viewer.dispose();
    }

    /** The value of the named column in the row. */
    private static Object value(TableModel model, int row, String column) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            if (column.equals(model.getColumnName(c))) {
                return model.getValueAt(row, c);
            }
        }
        return null;
    }

    /**
     * In the topology editor the NE's two free SDH ports become the A and Z ends of a new link,
     * which commit creates on the link manager; the link then validates as configured right.
     */
    @Test
    public void topologyEditorCreatesAndValidatesALink() throws Exception {
        TopologyEditor editor = (TopologyEditor) CraftDesktop.open("TopologyEditor", "views:single");
        final ApplicationContext ctx = editor.getApplicationContext();
        final PortTree ports = CraftDesktop.find(editor.getContentPane(), PortTree.class);
        final AxxTable links = (AxxTable) ctx.get(ValidateLinkAction.ValidateTable);
        final NeTreeNode[] ne = new NeTreeNode[1];
        CraftDesktop.await("the NE's free ports and the links", 30, new CraftDesktop.Condition() {
            public boolean holds() throws Exception {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        Object root = ports.getModel().getRoot();
                        ne[0] = ports.getModel().getChildCount(root) > 0 ? (NeTreeNode) ports.getModel().getChild(root, 0) : null;
                        if (ne[0] != null) {
                            ports.expandPath(new TreePath(ne[0].getPath()));
                        }
                    }
                });
                return ne[0] != null && ne[0].getChildCount() >= 2
                    && links.getModel() instanceof LinkTableModel && ((LinkTableModel) links.getModel()).isMonitoringAdd();
            }
        });
        final PortTreeNode a = (PortTreeNode) ne[0].getChildAt(0);
        final PortTreeNode z = (PortTreeNode) ne[0].getChildAt(1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // a new link row from one port, then its A end set to the other and its Z end back
                ports.setSelectionPath(new TreePath(z.getPath()));
                ctx.getAction(AddAction.class).execute(null);
                ports.setSelectionPath(new TreePath(a.getPath()));
                ctx.getAction(SetAAction.class).execute(null);
                ports.setSelectionPath(new TreePath(z.getPath()));
                ctx.getAction(SetZAction.class).execute(null);
                ctx.getAction(CommitAction.class).execute(null);
            }
        });
        final LinkTableModel model = (LinkTableModel) links.getModel();
        CraftDesktop.await("the link created", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                return model.getRowCount() == 1 && model.getUserData(0) instanceof MOID;
            }
        });
        MOID link = (MOID) model.getUserData(0);
        assertEquals(a.getMOID(), MgtUtil.getInstance().getAttribute(link, "APort"));
        assertEquals(z.getMOID(), MgtUtil.getInstance().getAttribute(link, "ZPort"));
        // validated as the link validator does it
        assertEquals(Boolean.TRUE, MgtUtil.getInstance().getMgtService().invoke(link, "validate", new Object[] {null},
            new String[] {IMultiStatusFeedback.class.getName()}));
        MgtUtil.getInstance().getMgtService().delete(link);
        editor.dispose();
    }
}
