package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.common.Env;

/**
 * Base of the table cell renderers: draws the value with the colours of the AxxTable row (selection,
 * alternate rows, edited rows) and the focus border of the cell. It also shows a value in a form.
 */
public class AxxTableRenderer extends DefaultTableCellRenderer implements IFormRenderer {

    private static final long serialVersionUID = 1L;

    protected Env config;

    private boolean invalidShown;

    public AxxTableRenderer() {
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        if (invalidShown) {
            invalidShown = false;
            setForeground(null);
        }
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (table instanceof AxxTable) {
            AxxTable t = (AxxTable) table;
            t.setRendererColors(this, row, isSelected);
            setBorder(hasFocus && t.isShowCellFocus() ? GUIConstants.FOCUS_CELL_BORDER : GUIConstants.NO_CELL_BORDER);
        } else {
            setBorder(hasFocus ? GUIConstants.FOCUS_CELL_BORDER : GUIConstants.NO_CELL_BORDER);
        }
        if (!isValid(value)) {
            setForeground(AxxBaseRendererLabel.INVALID_COLOR);
            invalidShown = true;
        }
        return this;
    }

    /**
     * Asked for each cell after its text is set, which a subclass may replace; an invalid value is
     * drawn in red.
     */
    protected boolean isValid(Object value) {
        return true;
    }

    /**
     * Settings of the renderer given in the renderer mapping.
     */
    public void setConfig(Env config) {
        this.config = config;
    }

    public Env getConfig() {
        return config;
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        setOpaque(false);
        setValue(value);
        return this;
    }
}
