package no.dravivio.client.gui.tree;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree model of {@link AxxTreeNode}s that adds children at the end or in sorted order.
 */
public class AxxTreeModel extends javax.swing.tree.DefaultTreeModel
{
    private static final long serialVersionUID = 1L;

    public AxxTreeModel()
    {
        this(new AxxTreeNode("root"));
    }

    public AxxTreeModel(TreeNode root)
    {
        super(root);
    }

    public void add(DefaultMutableTreeNode parent, DefaultMutableTreeNode child)
    {
        insertNodeInto(child, parent, parent.getChildCount());
    }

    /**
     * Inserts the child before the first child it sorts before.
     */
    public void addSorted(DefaultMutableTreeNode parent, AxxTreeNode child)
    {
        int index = 0;
        int count = parent.getChildCount();
        while (index < count && !(child.compareTo(parent.getChildAt(index)) < 0))
        {
            index++;
        }
        insertNodeInto(child, parent, index);
    }

    /**
     * The node, among those loaded so far, of a key: a MOID of a {@link MOIDTreeNode} or the user
     * object of a node; null when there is none.
     */
    /**
     * Removes every child of the node and tells the listeners.
     */
    public void removeAllChildren(DefaultMutableTreeNode parent)
    {
        parent.removeAllChildren();
        nodeStructureChanged(parent);
    }

    public DefaultMutableTreeNode getNode(Object key)
    {
        if (key == null || !(getRoot() instanceof DefaultMutableTreeNode))
        {
            return null;
        }
        Enumeration e = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (!(o instanceof DefaultMutableTreeNode))
            {
                continue;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
            if (node instanceof MOIDTreeNode && key.equals(((MOIDTreeNode) node).getMOID()))
            {
                return node;
            }
            if (key.equals(node.getUserObject()))
            {
                return node;
            }
        }
        return null;
    }
}
