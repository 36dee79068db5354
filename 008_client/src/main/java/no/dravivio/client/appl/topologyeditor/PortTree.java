/*
 * Swing tree of ports and network-element nodes for the topology editor. It keeps selections from
 * mixing the two kinds. Whole-selection setters drop NeTreeNode paths, and addSelectionPath
 * refuses a path whose kind differs from the current selection. Each selection change calls
 * updateOperations, which enables AddAction only for a non-element node while the editor shows a
 * LinkPanel. A double click can run the panel's add. A click also clears the problem panel's row
 * selection. The popup menu is built only if the editor is editable when the tree is constructed.
 */
package no.dravivio.client.appl.topologyeditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import no.dravivio.client.appl.topologyeditor.models.PortsTreeModel;
import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.appl.topologyeditor.panels.BasePanel;
import no.dravivio.client.appl.topologyeditor.panels.LinkPanel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;

/**
 * Tree with ports and nodes.
 */
public class PortTree extends AxxTree {
    /**
     * Supplies the desktop window, which must be a TopologyEditor, the shared actions and the
     * problem panel lookup.
     */
    private ApplicationContext appContext;

    public PortTree(ApplicationContext context) {
        super(new PortsTreeModel());
        appContext = context;

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TopologyEditor app = (TopologyEditor) appContext.getDesktopWindow();
                // Uses the current selection, not the node under the pointer; the pointer position
                // is only checked for hitting some row.
                TreeNode node = (TreeNode) getSelectedNode();
                BasePanel panel = (BasePanel) app.getPanel();

                if (app.isEditable()) {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        if (!(node instanceof NeTreeNode)) {
                            // Any click count of two or more counts, so a triple click also adds.
                            if (e.getClickCount() >= 2) {
                                if (appContext.getAction(AddAction.class).isEnabled()) {
                                    panel.add();
                                }
                            }
                        }
                    }
                }

                // Found by the key that ProblemPanel registers itself under in its constructor, so
                // that panel must be created before any click here.
                ProblemPanel pp = (ProblemPanel) appContext.get("TOPOLOGY_PROBLEM_PANEL");
                if (pp.getTable().getSelectedRows().length > 0) {
                    // With no selected node, null is not an NeTreeNode, so the problem table
                    // selection is cleared too.
                    if (!(getSelectedNode() instanceof NeTreeNode)) {
                        pp.getTable().clearSelection();
                    }
                }
            }
        });

        getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateOperations();
            }
        });

        // Editability is read once here; the popup is not added or removed if the mode changes
        // later.
        if (((TopologyEditor) appContext.getDesktopWindow()).isEditable()) {
            AxxPopupMenu popup = new AxxPopupMenu(true);
            popup.add(appContext.getAction(AddAction.class));
            popup.add(appContext.getAction(SetAAction.class));
            popup.add(appContext.getAction(SetZAction.class));
            popup.addSeparator();
            JMenuItem item3 = new JMenuItem("Clear selection");
            item3.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clearSelection();
                }
            });
            popup.add(item3);
            setPopupMenu(popup);
        }
    }

    /**
     * Drops every path ending in an NeTreeNode. For [port, ne, port] it returns [port, port]; when
     * nothing is dropped the original array is returned as is, and an all-element input gives an
     * empty array.
     */
    private TreePath[] validateSelection(TreePath[] paths) {
        ArrayList list = new ArrayList();
        boolean ok = true;
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].getLastPathComponent() instanceof NeTreeNode) {
                ok = false;
            } else {
                list.add(paths[i]);
            }
        }
        if (!ok) {
            TreePath[] tmp = new TreePath[list.size()];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = (TreePath) list.get(i);
            }
            paths = tmp;
        }
        return paths;
    }

    /**
     * Special handling of selection of NeTreeNodes here.
     */
    public void setSelectionInterval(int index0, int index1) {
        // Routes range selections through setSelectionPaths so they are filtered the same way.
        setSelectionPaths(getPathBetweenRows(index0, index1));
    }

    /**
     * Special handling of selection of NeTreeNodes here.
     */
    public void setSelectionPaths(TreePath[] paths) {
        super.setSelectionPaths(validateSelection(paths));
    }

    /**
     * Allow multiple selection of NeTreeNodes or of other nodes, not a
     * combination.
     */
    public void addSelectionPath(TreePath path) {
        // The new path is added only if it is the same kind as every path already selected. With
        // {NE1, NE2} selected, adding a port is silently ignored; with nothing selected, any path
        // is accepted.
        TreePath[] paths = getSelectionPaths();

        if (paths != null && paths.length > 0) {
            boolean ok = true;

            if (path.getLastPathComponent() instanceof NeTreeNode) {
                for (int i = 0; i < paths.length && ok; i++) {
                    if (!(paths[i].getLastPathComponent() instanceof NeTreeNode)) {
                        ok = false;
                    }
                }
            } else {
                for (int i = 0; i < paths.length && ok; i++) {
                    if (paths[i].getLastPathComponent() instanceof NeTreeNode) {
                        ok = false;
                    }
                }
            }
            if (ok) {
                super.addSelectionPath(path);
            }
        } else {
            super.addSelectionPath(path);
        }
    }

    public void updateOperations() {
        TopologyEditor app = (TopologyEditor) appContext.getDesktopWindow();
        TreeNode node = (TreeNode) getSelectedNode();
        BasePanel panel = (BasePanel) app.getPanel();

        // Enabled only for a selected non-element node while the editor shows a LinkPanel.
        appContext.getAction(AddAction.class).setEnabled(node != null && !(node instanceof NeTreeNode) && (panel instanceof LinkPanel));

        panel.updateOperations();
        // Runs after the panel's own update, so Delete ends up disabled whatever the panel set.
        appContext.setActionEnabled("Delete", false);
    }
}
