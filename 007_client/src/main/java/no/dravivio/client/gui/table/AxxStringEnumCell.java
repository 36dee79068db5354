package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;

/**
 * Edits an AxxStringEnum in a combo box of the values its constraint allows, shown by their
 * labels (e.g. the ports an MSP may be protected by); a value without such a constraint is offered
 * alone.
 */
public class AxxStringEnumCell extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    public AxxStringEnumCell() {
        super(new JComboBox());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        JComboBox combo = (JComboBox) getComponent();
        combo.removeAllItems();
        AxxValueConstraint c = value instanceof AxxStringEnum ? ((AxxStringEnum) value).getConstraint() : null;
        if (c instanceof AxxStringEnumConstraint) {
            AxxStringEnum[] items = ((AxxStringEnumConstraint) c).getAxxValueSet();
            for (int i = 0; i < items.length; i++) {
                combo.addItem(items[i]);
            }
        } else if (value != null) {
            combo.addItem(value);
        }
        // selects the item equal to the value (AxxValue: the same value)
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
