package no.dravivio.client.gui.tree;

import no.dravivio.mgt.MOID;

/**
 * A tree node of a managed object with a check box.
 */
public class CheckedMOIDTreeNode extends MOIDTreeNode
{
    private static final long serialVersionUID = 1L;

    private boolean checked;
    private boolean enabled = true;

    public CheckedMOIDTreeNode(boolean checked, MOID moid, boolean allowsChildren)
    {
        super(moid, allowsChildren);
        this.checked = checked;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    /**
     * Whether the node is checked (the same as {@link #isChecked()}).
     */
    public boolean isSelected()
    {
        return checked;
    }

    /**
     * Whether the check may be changed; a renderer shows a disabled node greyed.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
