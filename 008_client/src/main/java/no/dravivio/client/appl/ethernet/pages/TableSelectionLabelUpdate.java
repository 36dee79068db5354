package no.dravivio.client.appl.ethernet.pages;

import java.util.Map;

import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * Keeps the header of a table that depends on the row chosen in another table: "prefix +
 * value of the column in the row chosen" (with the workflow attribute's value appended when
 * asked for), the plain header when no row is chosen.
 */
public class TableSelectionLabelUpdate implements ListSelectionListener {

    private final AxxTable table;
    private final JLabel label;
    private final String prefix;
    private final String header;
    private final String column;
    private final boolean showAttribute;
    private final WFEngine mgr;
    private final String attribute;
    private boolean onlyMOID;

    /**
     * @param table the table whose row is chosen
     * @param label the header kept
     * @param prefix text before the value of the row chosen
     * @param header text when no row is chosen
     * @param column the column whose value is shown
     * @param showAttribute true to append the workflow attribute's value
     * @param mgr the workflow engine
     * @param attribute the workflow attribute appended
     */
    public TableSelectionLabelUpdate(AxxTable table, JLabel label, String prefix, String header,
            String column, boolean showAttribute, WFEngine mgr, String attribute) {
        this.table = table;
        this.label = label;
        this.prefix = prefix;
        this.header = header;
        this.column = column;
        this.showAttribute = showAttribute;
        this.mgr = mgr;
        this.attribute = attribute;
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * @param onlyMOID true to show of an object value only the label of its MOID
     */
    public void showOnlyMOID(boolean onlyMOID) {
        this.onlyMOID = onlyMOID;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            setHeaderText();
        }
    }

    /**
     * Sets the header for the row chosen.
     */
    public void setHeaderText() {
        label.setText(getHeaderText());
    }

    /**
     * @return the header for the row chosen
     */
    public String getHeaderText() {
        int row = table.getSelectedRow();
        if (row == -1 || !(table.getModel() instanceof AxxTableModel)) {
            return header;
        }
        Map data = ((AxxTableModel) table.getModel()).getRow(row);
        Object value = data != null ? data.get(column) : null;
        if (value == null) {
            return header;
        }
        StringBuffer sb = new StringBuffer(prefix);
        sb.append(onlyMOID ? AttributeListRender.toMOIDText(value) : AttributeListRender.toText(value));
        if (showAttribute && mgr != null && attribute != null) {
            try {
                Object v = mgr.get(attribute);
                if (v != null) {
                    sb.append(" (").append(v instanceof AxxEnum ? ((AxxEnum) v).getLabel() : v.toString())
                        .append(")");
                }
            } catch (RuntimeException ex) {
                Logger.getLogger().warn("Unable to read " + attribute, ex);
            }
        }
        return sb.toString();
    }
}
