package no.dravivio.client.appl.topologyeditor.nodes;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.dravivio.client.gui.table.AxxTableModel;

/**
 * Renders the folder of the links of the topology editor as a folder, its name in blue while
 * the links have changes not saved (as the trunks are shown).
 */
public class LinkFolderRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, false, row, hasFocus);
        setIcon(expanded ? getOpenIcon() : getClosedIcon());
        if (!selected && value instanceof LinkFolderTreeNode) {
            AxxTableModel model = ((LinkFolderTreeNode) value).getModel();
            if (model != null && model.hasChanges()) {
                setForeground(Color.blue);
            }
        }
        return this;
    }
}
