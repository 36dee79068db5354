package no.dravivio.client.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.client.gui.AxxTree;

/**
 * A tree node whose children may be read when it is first expanded: an {@link AxxTree} asks
 * {@link #queryChildren(AxxTree)} for them (by default there are none to read). Nodes sort by
 * their text.
 */
public class AxxTreeNode extends DefaultMutableTreeNode implements Comparable
{
    private static final long serialVersionUID = 1L;

    /** Whether the children have been read. */
    protected boolean cached = false;

    public AxxTreeNode()
    {
    }

    public AxxTreeNode(Object userObject)
    {
        super(userObject);
    }

    /**
     * The children to add when the node is expanded; null when the node adds them itself.
     */
    protected AxxTreeNode[] queryChildren(AxxTree tree)
    {
        return null;
    }

    /**
     * Reads the children (once) and adds them to the node.
     */
    public AxxTreeNode[] loadChildren(AxxTree tree)
    {
        if (cached)
        {
            return null;
        }
        cached = true;
        return queryChildren(tree);
    }

    public boolean isCached()
    {
        return cached;
    }

    public int compareTo(Object o)
    {
        return String.valueOf(this).compareToIgnoreCase(String.valueOf(o));
    }
}
