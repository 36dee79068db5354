package no.dravivio.client.appl.dbbrowser;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders {@link DBbrowserTreeNode}s by their labels with folder icons; a storage root and the
 * grouping root get the drive icon of the look and feel.
 */
public class DBbrowserNodeRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        Object shown = value;
        if (value instanceof DBbrowserTreeNode) {
            shown = ((DBbrowserTreeNode) value).getLabel();
        }
        super.getTreeCellRendererComponent(tree, shown, sel, expanded, leaf, row, hasFocus);
        if (value instanceof DBbrowserTreeNode) {
            DBbrowserTreeNode node = (DBbrowserTreeNode) value;
            Icon icon = null;
            if (node.getParent() == null || node.getResourceDescriptor() == null
                    || ((DBbrowserTreeNode) node.getParent()).getResourceDescriptor() == null) {
                icon = UIManager.getIcon("FileView.hardDriveIcon");
            }
            if (icon == null) {
                icon = expanded ? getOpenIcon() : getClosedIcon();
            }
            setIcon(icon);
        }
        else {
            setIcon(expanded ? getOpenIcon() : getClosedIcon());
        }
        return this;
    }
}
