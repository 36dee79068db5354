package no.dravivio.client.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.CraftDesktop;
import no.dravivio.client.appl.mgttree.ManagementTree;
import no.dravivio.client.appl.mgttree.MOIDTreeNode;
import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.CommandDialog;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.IFrame;
import no.dravivio.client.gui.IToolbarComponent;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.common.Env;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.im.AXXEDGE.trap.AXXEDGETrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start of the client through the DesktopService of services.xml: the craft profile
 * AxxCraft (CraftDesktop: quiet login to a stand-in AXXEDGE) logs in, passes its licence step
 * and opens the desktop of AxxCraft.desktop.xml; Ctrl+Enter opens the command dialog, whose
 * command opens an application; after File > Reconnect the Browser follows the Management Tree.
 */
public class DesktopServiceJobTest {

    @BeforeClass
    public static void start() throws Exception {
        // the client's user data (plugin containers, settings) of this run only
        System.setProperty("user.home", Files.createTempDirectory("craft-home").toString());
        // the stand-in as the README starts it: UMA on (uma/uma.properties), traps to the craft's port
        CraftDesktop.start("AXXEDGE", "../res/config/sim/127.0.0.2.sim", CraftDesktop.NE_IP, "-Dne.uma.port=17476",
            "-Dne.uma.connection.port=17423", "127.0.0.1", "16217");
    }

    /** The craft logged on over UMA (password: the community); a trap of the NE reaches its alarm list. */
    @Test
    public void trapOfTheNeReachesTheAlarmListWithUmaOn() throws Exception {
        NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel shown = (AxxTableModel) nl.getContainer(NotificationList.CURRENT).getModel();
        String p = " axxEdgeTrapAlarm";
        CraftDesktop.neCommand("trap v1 axxEdgeTraps 6 1" + p + "TrapNumber.0=700" + p + "MoClass.0=4" + p
            + "SlotNumber.0=1" + p + "PortNumber.0=1" + p + "CBKLM.0(ba)=0,0,0,0,0" + p + "AlarmId.0=2" + p
            + "Severity.0=2" + p + "Description.0=alarm");
        final int[] row = {-1};
        CraftDesktop.await("the trap's alarm in the list", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                for (int i = 0; i < shown.getRowCount(); i++) {
                    if ("700".equals(String.valueOf(shown.getValueAt(i, shown.getColumnIndex("NeSequenceNumber"))))) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // its EmsTime cell is drawn as a date and time ($DATE_TIME_FORMAT), not as milliseconds
        AxxTable table = nl.getTable();
        int col = table.convertColumnIndexToView(shown.getColumnIndex("EmsTime"));
        Component cell = table.prepareRenderer(table.getCellRenderer(0, col), 0, col);
        assertEquals(DateTimeEditor.formatDate(new Date(((Notification) shown.getRow(0)).getEmsTimeStamp())),
            ((JLabel) cell).getText());
        // its Source is drawn as the port's label
        col = table.convertColumnIndexToView(shown.getColumnIndex("Source"));
        assertEquals("sdh:1.1", ((JLabel) table.prepareRenderer(table.getCellRenderer(row[0], col), row[0], col)).getText());
    }

    /** The NE's standard traps (SNMPv2: a cold start, a link down) are events of its Event trace. */
    @Test
    public void standardTrapsOfTheNeAreEventsOfTheEventTrace() throws Exception {
        NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel events = (AxxTableModel) nl.getContainer(NotificationList.EVENTS).getModel();
        final long sent = System.currentTimeMillis();
        CraftDesktop.neCommand("trap v2c coldStart");
        CraftDesktop.neCommand("trap v2c linkDown ifIndex.7=7 ifAdminStatus.7=1 ifOperStatus.7=2");
        CraftDesktop.await("the cold start and the link down in the Event trace", 30, () -> {
            List<Object> shown = new ArrayList<Object>();
            for (int i = 0; i < events.getRowCount(); i++) {
                if (((Notification) events.getRow(i)).getEmsTimeStamp() >= sent) {
                    shown.add(events.getValueAt(i, events.getColumnIndex("Description")));
                }
            }
            return shown.containsAll(Arrays.asList("Cold Start detected. Reinitializing.", "Link down - 7"));
        });
    }

    /** A trap the NE logged but that did not arrive is read from its trap log when the next one comes. */
    @Test
    public void trapLostOnTheWayIsFetchedFromTheNesTrapLog() throws Exception {
        NotificationList nl = (NotificationList) ApplicationManager.getInstance().getApplication("NotificationList");
        final AxxTableModel shown = (AxxTableModel) nl.getContainer(NotificationList.CURRENT).getModel();
        String p = " axxEdgeTrapAlarm";
        final long sent = System.currentTimeMillis();
        String alarm = p + "SlotNumber.0=1" + p + "PortNumber.0=2" + p + "CBKLM.0(ba)=0,0,0,0,0" + p + "Severity.0=2";
        CraftDesktop.neCommand("log v1 axxEdgeTraps 6 1" + p + "TrapNumber.0=801" + p + "MoClass.0=4" + p + "AlarmId.0=2" + alarm);
        CraftDesktop.neCommand("trap v1 axxEdgeTraps 6 1" + p + "TrapNumber.0=802" + p + "MoClass.0=9" + p + "AlarmId.0=1" + alarm);
        CraftDesktop.await("both alarms in the list", 30, () -> {
            List<String> sources = new ArrayList<String>();
            for (int i = 0; i < shown.getRowCount(); i++) {
                Object n = shown.getValueAt(i, shown.getColumnIndex("NeSequenceNumber"));
                if (("801".equals(String.valueOf(n)) || "802".equals(String.valueOf(n)))
                    && ((Notification) shown.getRow(i)).getEmsTimeStamp() >= sent) {
                    sources.add(n + " " + ((MOID) ((Notification) shown.getRow(i)).getSource()).getObjectId().getId());
                }
            }
            return sources.containsAll(Arrays.asList("801 sdh:1.2", "802 ms:1.2"));
        });
    }

    /** A trap refetch asked for the AXX10's log and then for the AXXEDGE's reads the AXXEDGE's (its trap 3). */
    @Test
    public void trapRefetchReadsTheLogEachCallNames() throws Exception {
        AXXEDGETrapRefetch refetch = new AXXEDGETrapRefetch();
        refetch.setRID(new RID(CraftDesktop.NE_IP));
        assertEquals(-1, refetch.getLastSequenceNumber(new OID("axx10")));
        assertNotNull(refetch.refetchAlarm(3, new OID("eqroot")));
    }

    @Test
    public void craftDesktopOpensWithMenusToolbarAndStatusBar() throws Exception {
        DesktopService ds = (DesktopService) ServiceLocator.getInstance().lookup("DesktopService", false);
        assertTrue(ds.isReady());
        assertEquals("admin", ds.getLoginContext().getSubject().getPrincipals(UserPrincipal.class).iterator().next().getName());
        assertEquals(CraftDesktop.NE_IP, Env.getInstance().getString("EQUIPMENT.IP"));

        Desktop desktop = Desktop.getInstance();
        assertTrue(desktop.isVisible());
        assertEquals("Craft Terminal", desktop.getTitle());
        AxxMenuBar menus = (AxxMenuBar) desktop.getToolbarContainer().getToolbar("Menu");
        for (String menu : new String[] {"File", "Tools", "VIEW", "Help"}) {
            assertNotNull(menu, menus.getMenu(menu));
        }
        List<String> buttons = new ArrayList<String>();
        for (Component c : desktop.getToolbarContainer().getToolbar("Standard").getComponents()) {
            if (c instanceof IToolbarComponent && ((IToolbarComponent) c).getCommandAction() != null) {
                buttons.add(((IToolbarComponent) c).getCommandAction().getActionString());
            }
        }
        assertEquals(Arrays.asList("ManagementTree.Run(views:single)", "NotificationList.Run(views:single)"), buttons);
        assertNotNull(desktop.getStatusbar());
        for (String app : new String[] {"ManagementTree", "Viewer", "NotificationList"}) {
            assertTrue(app, ApplicationManager.getInstance().getApplication(app).isVisible());
        }
    }

    @Test
    public void ctrlEnterCommandOpensAnApplication() throws Exception {
        assertNull(ApplicationManager.getInstance().getApplication("LogViewer"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Desktop d = Desktop.getInstance();
                FocusManager.getCurrentManager().processKeyEvent(d.getUI(), new KeyEvent(d.getUI(),
                    KeyEvent.KEY_RELEASED, System.currentTimeMillis(), InputEvent.CTRL_MASK, KeyEvent.VK_ENTER,
                    KeyEvent.CHAR_UNDEFINED));
            }
        });
        final CommandDialog[] dialog = new CommandDialog[1];
        CraftDesktop.await("the command dialog", 10, new CraftDesktop.Condition() {
            public boolean holds() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof IFrame && ((IFrame) w).getDesktopWindow() instanceof CommandDialog) {
                        dialog[0] = (CommandDialog) ((IFrame) w).getDesktopWindow();
                    }
                }
                return dialog[0] != null;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JComboBox command = CraftDesktop.find(dialog[0].getCenterPanel(), JComboBox.class);
                ((JTextField) command.getEditor().getEditorComponent()).setText("LogViewer.Run(views:single)");
                dialog[0].getOKButton().doClick();
            }
        });
        assertTrue(ApplicationManager.getInstance().getApplication("LogViewer").isVisible());
        assertTrue(!dialog[0].isVisible());
    }

    /** After File > Reconnect (as the menu runs it) an object selected in the tree shows in the Browser. */
    @Test
    public void browserFollowsTheTreeAfterReconnect() throws Exception {
        final DesktopService ds = (DesktopService) ServiceLocator.getInstance().lookup("DesktopService", false);
        final Desktop before = Desktop.getInstance();
        CraftDesktop.run("Desktop.Reconnect()");
        CraftDesktop.await("the desktop back", 120, () -> Desktop.getInstance() != before && Desktop.getInstance() != null
            && !ds.isStartingUp());
        ManagementTree tree = (ManagementTree) ApplicationManager.getInstance().getApplication("ManagementTree");
        final JTree shown = tree.getManagementTreePanel().getTree();
        final int[] slot = {-1};
        CraftDesktop.await("slot:1 in the tree", 60, () -> {
            for (int i = 0; i < shown.getRowCount(); i++) {
                Object node = shown.getPathForRow(i).getLastPathComponent();
                if (node instanceof MOIDTreeNode && "slot:1".equals(((MOIDTreeNode) node).getMOID().getObjectId().getId())) {
                    slot[0] = i;
                }
            }
            return slot[0] >= 0;
        });
        SwingUtilities.invokeAndWait(() -> shown.setSelectionRow(slot[0]));
        final Viewer browser = (Viewer) ApplicationManager.getInstance().getApplication("Viewer");
        CraftDesktop.await("slot:1 in the Browser", 30, () -> browser.getAddress() != null
            && browser.getAddress().getMOID() != null && "slot:1".equals(browser.getAddress().getMOID().getObjectId().getId()));
    }
}
