package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Draws the value as text after a fixed icon.
 */
public class AxxIconCellRenderer extends AxxTableRenderer {

    private static final long serialVersionUID = 1L;

    private Icon icon;

    public AxxIconCellRenderer(Icon icon) {
        this.icon = icon;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(value != null ? icon : null);
        return this;
    }
}
