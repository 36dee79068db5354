/*
 * Shows an enum cell as a checkbox: value 2 (IPBROADCAST) is checked and every other value
 * unchecked; on commit the checkbox state becomes 2 or 1 (NOTUSED).
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.client.gui.table.AxxBooleanRendererEditor;
import no.dravivio.common.val.AxxEnum;

public class ActiveDCCEditor extends AxxBooleanRendererEditor {
    public final static int NOTUSED = 1;
    public final static int IPBROADCAST = 2;

    private AxxEnum en;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return super.getTableCellRendererComponent(table, getValue((AxxEnum) value), isSelected, hasFocus, row, column);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        en = (AxxEnum) value;
        return super.getTableCellEditorComponent(table, getValue(en), isSelected, row, column);
    }

    /**
     * Relies on en having been set by getTableCellEditorComponent. The original object comes back
     * when the value is unchanged and a clone otherwise; e.g. an enum holding 3 left unchecked
     * returns a clone holding 1.
     */
    public Object getCellEditorValue() {
        AxxEnum newEnum = (AxxEnum) en.clone();
        newEnum.setValue(check.isSelected() ? IPBROADCAST : NOTUSED);
        if (en.value() != newEnum.value()) {
            return newEnum;
        } else {
            return en;
        }
    }

    public static Boolean getValue(AxxEnum en) {
        return en.value() == IPBROADCAST ? Boolean.TRUE : Boolean.FALSE;
    }
}
