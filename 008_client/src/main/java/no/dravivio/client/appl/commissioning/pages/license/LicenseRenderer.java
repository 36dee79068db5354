package no.dravivio.client.appl.commissioning.pages.license;

import java.awt.Component;

import javax.swing.JTable;

import no.dravivio.bs.com.License;
import no.dravivio.client.gui.table.AxxBooleanRendererEditor;

/**
 * Table cell renderer that shows a License as a check box of its install flag, as
 * {@link LicenseEditor} edits it.
 */
public class LicenseRenderer extends AxxBooleanRendererEditor {
    private static final long serialVersionUID = 1L;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Boolean install = Boolean.FALSE;
        if (value instanceof License && ((License) value).isInstall() != null) {
            install = ((License) value).isInstall();
        }
        return super.getTableCellRendererComponent(table, install, isSelected, hasFocus, row, column);
    }
}
