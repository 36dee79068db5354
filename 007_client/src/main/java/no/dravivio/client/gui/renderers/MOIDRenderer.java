package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.GUIMOID;

/**
 * Tree renderer of managed object nodes: the label and icon of the object.
 */
public class MOIDRenderer extends DefaultTreeCellRenderer
{
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof MOIDTreeNode && ((MOIDTreeNode) value).getMOID() != null)
        {
            GUIMOID moid = GUIMOID.getInstance(((MOIDTreeNode) value).getMOID());
            setText(moid.getLabel());
            if (moid.getIcon() != null)
            {
                setIcon(moid.getIcon());
            }
        }
        return this;
    }
}
