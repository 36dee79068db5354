package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import no.dravivio.common.val.AxxEnum;

/**
 * Renderer of enum values in tables and lists: their label, with the description as tooltip.
 */
public class AxxEnumRenderer extends DefaultTableCellRenderer implements javax.swing.ListCellRenderer
{
    private final DefaultListCellRenderer list = new DefaultListCellRenderer();

    protected void setValue(Object value)
    {
        setText(text(value));
        setToolTipText(value instanceof AxxEnum ? ((AxxEnum) value).getDescription() : null);
    }

    private static String text(Object value)
    {
        return value instanceof AxxEnum ? ((AxxEnum) value).getLabel() : (value != null ? value.toString() : "");
    }

    public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        return list.getListCellRendererComponent(l, text(value), index, isSelected, hasFocus);
    }
}
