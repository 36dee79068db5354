package no.dravivio.client.gui.tree;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * A tree node of a managed object (kept as its {@link GUIMOID}), shown by its label or by a label
 * of its own.
 */
public class MOIDTreeNode extends AxxTreeNode
{
    private static final long serialVersionUID = 1L;

    private String label;

    public MOIDTreeNode(MOID moid)
    {
        super(GUIMOID.getInstance(moid));
    }

    public MOIDTreeNode(MOID moid, boolean allowsChildren)
    {
        this(moid);
        setAllowsChildren(allowsChildren);
    }

    public GUIMOID getMOID()
    {
        Object o = getUserObject();
        return o instanceof MOID ? GUIMOID.getInstance((MOID) o) : null;
    }

    public void setMOID(MOID moid)
    {
        setUserObject(GUIMOID.getInstance(moid));
    }

    /**
     * A label shown instead of the object's own; null for the object's.
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    public String toString()
    {
        if (label != null)
        {
            return label;
        }
        Object o = getUserObject();
        return o instanceof GUIMOID ? ((GUIMOID) o).getLabel() : String.valueOf(o);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MOIDTreeNode))
        {
            return false;
        }
        MOID a = getMOID();
        MOID b = ((MOIDTreeNode) o).getMOID();
        return a == null ? b == null && o == this : a.equals(b);
    }

    public int hashCode()
    {
        return getMOID() != null ? getMOID().hashCode() : System.identityHashCode(this);
    }
}
