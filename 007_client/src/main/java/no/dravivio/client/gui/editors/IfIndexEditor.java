package no.dravivio.client.gui.editors;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.client.gui.table.AxxTableStringCell;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.im.common.IfIndex;

/**
 * Edits an interface index (IfIndex) as text, e.g. "3/1" (slot/port) or a number. The value
 * edited is kept in {@link #editValue}; a changed text gives a new IfIndex.
 */
public class IfIndexEditor extends AxxTableStringCell
{
    private static final long serialVersionUID = 1L;

    /** The value edited. */
    protected Object editValue;

    public IfIndexEditor()
    {
        setDocument(new MaskCharDocument("0123456789/.-:abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ "));
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        editValue = value;
        setTextValue(value);
        return textField;
    }

    public Object getCellEditorValue()
    {
        String v = textField.getText();
        if (editValue == null || !v.equals(editValue.toString()))
        {
            try
            {
                editValue = new IfIndex(v.trim());
            }
            catch (RuntimeException e)
            {
                // text that is no interface index keeps the value
            }
        }
        return editValue;
    }
}
