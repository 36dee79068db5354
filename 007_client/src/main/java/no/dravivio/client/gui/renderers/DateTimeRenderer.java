package no.dravivio.client.gui.renderers;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of dates (date and time) in tables and combo boxes, optionally indented.
 */
public class DateTimeRenderer extends DefaultTableCellRenderer implements ListCellRenderer
{
    private static final DateFormat FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    private boolean indent = true;

    public void setIndent(boolean indent)
    {
        this.indent = indent;
    }

    public void setValue(Object value)
    {
        setText(value instanceof Date ? FORMAT.format((Date) value) : (value != null ? value.toString() : ""));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setFont(list.getFont());
        setBorder(new EmptyBorder(1, indent ? 10 : 2, 1, 1));
        setValue(value);
        return this;
    }
}
