package no.dravivio.client.appl.mgttree;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a management tree node with its label and icon; the node a drag hovers over is drawn
 * selected, a node of a disabled object in grey.
 */
public class NodeRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        boolean hilight = false;
        boolean enabled = true;
        if (value instanceof MOIDTreeNode) {
            MOIDTreeNode node = (MOIDTreeNode) value;
            hilight = node.isHilighted();
            enabled = node.getMOID() == null || node.getMOID().isEnabled();
        }
        super.getTreeCellRendererComponent(tree, value, selected || hilight, expanded, leaf, row, hasFocus);
        if (value instanceof MOIDTreeNode) {
            MOIDTreeNode node = (MOIDTreeNode) value;
            setText(node.getLabel());
            if (node.getIcon() != null) {
                setIcon(node.getIcon());
            }
            setEnabled(enabled && tree.isEnabled());
            if (node.isFolder()) {
                setFont(tree.getFont().deriveFont(Font.BOLD));
            } else {
                setFont(tree.getFont());
            }
        }
        return this;
    }
}
