/*
 * Feeds a Swing table model row by row to JasperReports. The constructor indexes column names to
 * positions, next advances a row cursor and reports whether it is still inside the model,
 * getFieldValue reads the current row, and moveFirst rewinds so the same data can be filled again.
 */
package no.dravivio.client.appl.report.tabledata;

import java.util.Date;
import java.util.HashMap;

import javax.swing.table.TableModel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import no.dravivio.client.gui.renderers.NotificationDurationRenderer;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.notification.Duration;

/**
 * Implements a JRDataSource backed by a table model.
 */

public class AxxTableModelDataSource implements JRRewindableDataSource {
    /**
     * Prefix of field names that address a column by its model index, as in "COLUMN_2".
     */
    public static final String COLUMN = "COLUMN_";

    private TableModel tableModel = null;

    /**
     * Row cursor; -1 means before the first row, so the first next() lands on row 0.
     */
    private int index = -1;
    /**
     * Filled once in the constructor; when two columns share a name, the later index wins.
     */
    private HashMap columnNames = new HashMap();

    public AxxTableModelDataSource(TableModel model) {
        tableModel = model;
        if (tableModel != null) {
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                columnNames.put(tableModel.getColumnName(i), new Integer(i));
            }
        }
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        String fieldName = jrField.getName();
        Integer columnIndex = (Integer) columnNames.get(fieldName);
        // A field named exactly like a column gets the raw cell value; a COLUMN_ field instead
        // gets display text.
        if (columnIndex != null) {
            return tableModel.getValueAt(index, columnIndex.intValue());
        } else {
            if (fieldName.startsWith(COLUMN)) {
                // The suffix must be an integer, otherwise parseInt throws NumberFormatException
                // rather than JRException.
                Object object = tableModel.getValueAt(index,
                        Integer.parseInt(fieldName.substring(COLUMN.length())));
                String objectString = "";
                if (object instanceof GUIMOID) {
                    objectString = ((GUIMOID) object).getLabel();
                } else if (object instanceof AxxEnum) {
                    objectString = ((AxxEnum) object).getLabel();
                } else if (object instanceof Date) {
                    objectString = DateTimeEditor.formatDate((Date) object);
                } else if (object instanceof Duration) {
                    objectString = NotificationDurationRenderer.format((Duration) object);
                } else if (object instanceof AttRef) {
                    objectString = "<Hyperlink>";
                } else {
                    if (object != null) {
                        objectString = object.toString();
                    }
                }
                // A null cell yields an empty string, and every result is trimmed.
                return objectString.trim();
            }
        }
        throw new JRException("Unknown column name : " + fieldName);
    }

    public boolean next() throws JRException {
        index++;
        // Without a model there are never any rows.
        if (tableModel != null) {
            return index < tableModel.getRowCount();
        }
        return false;
    }

    public void moveFirst() throws JRException {
        index = -1;
    }
}
