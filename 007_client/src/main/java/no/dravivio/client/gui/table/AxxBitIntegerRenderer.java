package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws a bit integer as its text (the names of the bits set) in table cells and in the combo of
 * the bit integer editor.
 */
public class AxxBitIntegerRenderer extends AxxTableRenderer implements ListCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Shows the value; subclasses may show another value instead.
     */
    public void setValue(Object value) {
        super.setValue(value);
        setToolTipText(value != null ? value.toString() : null);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        setValue(value);
        return this;
    }
}
