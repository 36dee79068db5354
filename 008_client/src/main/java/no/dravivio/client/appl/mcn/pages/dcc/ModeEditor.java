/*
 * Combo editor for Mode cells using ModeModel; an enum with value 4 gets no editor component, and
 * any other value is edited through the superclass.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.client.gui.table.AxxComboTableCell;
import no.dravivio.common.val.AxxEnum;

public class ModeEditor extends AxxComboTableCell {
    public ModeEditor() {
        combo.setModel(model = new ModeModel());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        AxxEnum en = (AxxEnum) value;
        if (en.value() != 4) {
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        return null;
    }
}
