package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ListModel;
import javax.swing.tree.TreeModel;

import no.dravivio.client.appl.topologyeditor.PortTree;
import no.dravivio.client.appl.xc.XcPPPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcFreeList;
import no.dravivio.client.appl.equsermgt.UserManagement;
import no.dravivio.client.appl.vlan.GVRPPanel;
import no.dravivio.client.appl.vlan.VLANDialog;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

import org.junit.BeforeClass;
import org.junit.Test;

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
        CraftDesktop.start();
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

    /** The topology editor's free ports start at the NE of the craft (the LinkManager's domain). */
    @Test
    public void topologyEditorShowsTheNesFreePorts() throws Exception {
        DesktopWindow editor = CraftDesktop.open("TopologyEditor", "views:single");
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

    /** Cross connects: a port's page lists the VC12 TPs of the NE free for a cross connect. */
    @Test
    public void crossConnectsListTheNesFreeTps() throws Exception {
        final ContentWindow w = (ContentWindow) CraftDesktop.open("CrossConnects", "views:single");
        final XcSearchPanel search = CraftDesktop.find(w.getContentPane(), XcSearchPanel.class);
        final JComboBox[] ports = new JComboBox[1];
        CraftDesktop.await("the NE's ports", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                for (Component c : all(search)) {
                    if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0
                        && ((JComboBox) c).getItemAt(0) instanceof PortInfo) {
                        ports[0] = (JComboBox) c;
                    }
                }
                return ports[0] != null;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ports[0].setSelectedIndex(0);
                for (Component c : all(search)) {
                    if (c instanceof JButton && !(c.getParent() instanceof JComboBox)) {
                        ((JButton) c).doClick();
                    }
                }
            }
        });
        final XcPPPanel pp = (XcPPPanel) w.getContentPanel().getPanel();
        CraftDesktop.await("the free TPs", 30, new CraftDesktop.Condition() {
            public boolean holds() {
                AxxTableModel free = (AxxTableModel) ((XcFreeList) pp.getFreeComponent()).getTable().getModel();
                return free.getRowCount() > 0 && String.valueOf(free.getRow(0).get("Id")).contains("TU12");
            }
        });
        assertNull(CraftDesktop.closeMessage());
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
        CraftDesktop.await("the question", 10, new CraftDesktop.Condition() {
            public boolean holds() {
                for (java.awt.Window d : java.awt.Window.getWindows()) {
                    JOptionPane q = d.isShowing() ? CraftDesktop.find((Container) d, JOptionPane.class) : null;
                    if (q != null) {
                        q.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                        return true;
                    }
                }
                return false;
            }
        });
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

    /** The components under the container, depth first. */
    private static List<Component> all(Container c) {
        List<Component> l = new ArrayList<Component>();
        for (Component x : c.getComponents()) {
            l.add(x);
            if (x instanceof Container) {
                l.addAll(all((Container) x));
            }
        }
        return l;
    }
}
