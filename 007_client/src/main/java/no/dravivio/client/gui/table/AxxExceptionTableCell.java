package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.common.resource.ResourceService;

/**
 * Shows an exception held in a cell as its message with an error icon; editing the cell (a double
 * click) opens the exception dialog.
 */
public class AxxExceptionTableCell extends AxxTableRendererEditor {

    private static final long serialVersionUID = 1L;

    private Object value;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            label.setText(t.getMessage() != null ? t.getMessage() : t.toString());
            label.setToolTipText(t.toString());
        }
        label.setIcon(ResourceService.getInstance().getImage("tiny/Error.gif"));
        return label;
    }

    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        if (value instanceof Throwable) {
            final Throwable t = (Throwable) value;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cancelCellEditing();
                    ExceptionDialog.showDialog(table, "Error", String.valueOf(t.getMessage()), t);
                }
            });
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    public Object getCellEditorValue() {
        return value;
    }
}
