package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/**
 * List renderer that indents the items of a drop-down list, but not the shown value of a combo.
 */
public class IndentedItemRenderer extends DefaultListCellRenderer
{
    private static final int INDENT = 10;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        setBorder(new EmptyBorder(1, index >= 0 ? INDENT : 1, 1, 1));
        return this;
    }
}
