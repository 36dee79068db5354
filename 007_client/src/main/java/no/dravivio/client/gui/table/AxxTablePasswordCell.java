package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * A text cell for passwords: the value is drawn masked and edited in a password field.
 */
public class AxxTablePasswordCell extends AxxTableStringCell {

    private static final long serialVersionUID = 1L;

    private static final String MASK = "*****";

    public JTextComponent getTextComponent() {
        return new JPasswordField();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setText(value != null ? MASK : "");
        return label;
    }

    public Object getCellEditorValue() {
        return new String(((JPasswordField) textField).getPassword());
    }
}
