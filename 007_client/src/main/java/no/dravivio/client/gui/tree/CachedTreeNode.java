package no.dravivio.client.gui.tree;

/**
 * A node whose children are read once and kept until {@link #cached} is cleared.
 */
public class CachedTreeNode extends AxxTreeNode
{
    private static final long serialVersionUID = 1L;

    public CachedTreeNode(String label)
    {
        super(label);
    }
}
