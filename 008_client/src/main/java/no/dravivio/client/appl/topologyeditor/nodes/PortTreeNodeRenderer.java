package no.dravivio.client.appl.topologyeditor.nodes;

import java.awt.Component;

import javax.swing.JTree;

import no.dravivio.client.gui.renderers.MOIDRenderer;

/**
 * Renders a free port of the topology editor: the label of the port with its SDH rate, when
 * known.
 */
public class PortTreeNodeRenderer extends MOIDRenderer {
    private static final long serialVersionUID = 1L;

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof PortTreeNode) {
            PortTreeNode node = (PortTreeNode) value;
            StringBuffer text = new StringBuffer(getText() != null ? getText() : "");
            String rate = node.getSdhRateString();
            if (rate != null) {
                text.append(" [").append(rate).append("]");
            }
            setText(text.toString());
        }
        return this;
    }
}
