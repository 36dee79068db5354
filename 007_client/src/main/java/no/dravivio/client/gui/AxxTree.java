package no.dravivio.client.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.tree.AxxTreeModel;
import no.dravivio.client.gui.tree.AxxTreeNode;

/**
 * A tree that reads the children of an {@link AxxTreeNode} when it is first expanded, and
 * selects and expands nodes by the node itself.
 */
public class AxxTree extends JTree
{
    private static final long serialVersionUID = 1L;

    private JPopupMenu popupMenu;

    public AxxTree()
    {
        this(new AxxTreeModel());
    }

    public AxxTree(TreeModel model)
    {
        super(model);
        addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent e)
            {
                Object last = e.getPath().getLastPathComponent();
                if (last instanceof AxxTreeNode)
                {
                    loadChildren((AxxTreeNode) last);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent e)
            {
            }
        });
    }

    private void loadChildren(AxxTreeNode node)
    {
        AxxTreeNode[] children = node.loadChildren(this);
        if (children == null || !(getModel() instanceof DefaultTreeModel))
        {
            return;
        }
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        for (int i = 0; i < children.length; i++)
        {
            model.insertNodeInto(children[i], node, node.getChildCount());
        }
    }

    private TreePath pathOf(TreeNode node)
    {
        return new TreePath(((DefaultMutableTreeNode) node).getPath());
    }

    /**
     * The last selected node, or null.
     */
    public Object getSelectedNode()
    {
        return getLastSelectedPathComponent();
    }

    /**
     * Selects the node and scrolls it into view.
     */
    public void setSelectedNode(TreeNode node)
    {
        TreePath path = pathOf(node);
        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    /**
     * The selected nodes, in selection order; an empty array when none is selected.
     */
    public Object[] getSelectedNodes()
    {
        TreePath[] paths = getSelectionPaths();
        if (paths == null)
        {
            return new Object[0];
        }
        Object[] nodes = new Object[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            nodes[i] = paths[i].getLastPathComponent();
        }
        return nodes;
    }

    /**
     * The menu shown on a popup click; the node clicked is selected first (unless it already is).
     */
    public void setPopupMenu(JPopupMenu popup)
    {
        if (popupMenu == null && popup != null)
        {
            addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    showPopup(e);
                }

                public void mouseReleased(MouseEvent e)
                {
                    showPopup(e);
                }
            });
        }
        popupMenu = popup;
    }

    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    private void showPopup(MouseEvent e)
    {
        if (popupMenu == null || !e.isPopupTrigger())
        {
            return;
        }
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path != null && !isPathSelected(path))
        {
            setSelectionPath(path);
        }
        popupMenu.show(this, e.getX(), e.getY());
    }

    public boolean getExpandedState(TreeNode node)
    {
        return isExpanded(pathOf(node));
    }

    public void setExpandedState(TreeNode node, boolean expanded)
    {
        setExpandedState(pathOf(node), expanded);
    }

    /**
     * Repaints the selection when the tree gains or loses the focus, so the selection shows
     * whether the tree has it.
     */
    public void installDefaultFocusListener()
    {
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                repaint();
            }

            public void focusLost(FocusEvent e)
            {
                repaint();
            }
        });
    }
}
