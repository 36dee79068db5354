package no.dravivio.client.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List renderer showing one icon with every item, optionally in a fixed-width font.
 */
public class IconListCellRenderer extends DefaultListCellRenderer
{
    private final Icon icon;
    private final boolean fixedFont;

    public IconListCellRenderer(Icon icon, boolean fixedFont)
    {
        this.icon = icon;
        this.fixedFont = fixedFont;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        setIcon(icon);
        if (fixedFont)
        {
            setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, list.getFont().getSize()));
        }
        return this;
    }
}
