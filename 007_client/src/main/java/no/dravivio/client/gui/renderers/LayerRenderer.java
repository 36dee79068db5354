/*
 * Draws a map layer node as a one-row panel holding a visibility checkbox, a layer icon and the
 * name label. The same instance is returned for every row after being updated from that row's
 * LayerTreeNode. The name component sits in a replaceable third column, so LayerEditor can put a
 * text field there.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

import no.dravivio.client.appl.mapdesigner.objectbrowser.LayerTreeNode;
import no.dravivio.client.gui.AxxFlatCheckbox;
import no.dravivio.common.resource.ResourceService;

public class LayerRenderer extends JPanel implements TreeCellRenderer {
    protected static final Color BG = UIManager.getColor("Tree.textBackground");
    protected static final Color SELBG = UIManager.getColor("Tree.selectionBackground");
    protected static final Color FG = UIManager.getColor("Tree.text");
    protected static final Color SELFG = UIManager.getColor("Tree.selectionForeground");
    /**
     * One-pixel padding shared with LayerEditor, which restores it when its text field loses
     * focus.
     */
    protected static final Border BORDER = new EmptyBorder(1,1,1,2);

    protected AxxFlatCheckbox check = new AxxFlatCheckbox();
    protected JLabel icon = new JLabel(ResourceService.getInstance().getImage("Layer.gif"));
    /**
     * Always the JLabel built in the constructor, even after a subclass installs another
     * component, so the JLabel cast when rendering holds.
     */
    private JComponent label;
    private JComponent lastComp = null;

    public LayerRenderer() {
        // The panel itself is transparent and only the opaque label paints the selection colour,
        // so the highlight covers the name but not the checkbox or icon.
        setOpaque(false);
        check.setBackground(BG);
        check.setPreferredSize(new Dimension(13,13));
        setLayout(new GridBagLayout());
        add(check, new GridBagConstraints(0,0, 1,1, 0.0,1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0,0));
        add(icon,  new GridBagConstraints(1,0, 1,1, 0.0,1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,2,0,0), 0,0));
        label = new JLabel();
        label.setOpaque(true);
        label.setBorder(BORDER);
        setLabelComponent(label);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        LayerTreeNode item = (LayerTreeNode) value;
        // value must be a LayerTreeNode; a disabled tree also disables the checkbox and the label.
        boolean enabled = tree.isEnabled();
        label.setForeground(isSelected ? SELFG : FG);
        label.setBackground(isSelected ? SELBG : LayerRenderer.BG);
        check.setEnabled(enabled);
        label.setEnabled(enabled);
        check.setSelected(item.isVisible());
        ((JLabel)label).setText(item.getLayerName());
        return this;
    }

    public void setLabelComponent(JComponent comp) {
        // Removing the previous component keeps exactly one component in column 2, whose weightx
        // of 1.0 gives it all the extra width.
        if (lastComp != null) remove(lastComp);
        add(comp,  new GridBagConstraints(2,0, 1,1, 1.0,1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,2,0,0), 1,0));
        lastComp = comp;
    }
}
