package no.dravivio.im.common.wfm.oldimpl;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Predicate;

/**
 * One row of an NE table, the first one the row accepts ({@link #evaluate}; here the first row of
 * the table), whose columns are model attributes: WFModel.add(row, name, group, column) adds an
 * attribute for a column. The table is the one referred to at the end of a dotted path from a root
 * MO. Columns set in the workflow are written to the row on commit; when the table has no such
 * row, a row is created with them (and {@link #addMandatoryCreatableAttributes}).
 */
public class IMTableRow implements Predicate {

    private final MOID root;
    private final String imAttPath;
    private final IMPath path;
    private final String[] columns;
    private WFModel model;
    private MOID tableMoid;
    private AttributeList row;
    private boolean loaded;
    private final AttributeList pending = new AttributeList();

    /**
     * @param root the MO the path starts from
     * @param imAttPath the dotted path to the attribute referring to the table
     * @param columns the columns read ("Id" is the row MOID)
     */
    public IMTableRow(MOID root, String imAttPath, String[] columns) {
        this.root = root;
        this.imAttPath = imAttPath;
        this.path = new IMPath(imAttPath);
        this.columns = columns == null ? new String[0] : columns;
    }

    public MOID getRoot() {
        return root;
    }

    public String getIMAttributePath() {
        return imAttPath;
    }

    public String[] getColumns() {
        return columns;
    }

    public WFModel getModel() {
        return model;
    }

    public void setModel(WFModel model) {
        this.model = model;
    }

    public ManagementServer getManagementServer() {
        if (model != null && model.getManagementServer() != null) {
            return model.getManagementServer();
        }
        return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
    }

    /**
     * @return the table MO
     */
    public synchronized MOID getMOID() {
        if (tableMoid == null) {
            tableMoid = path.resolveReference(getManagementServer(), root);
        }
        return tableMoid;
    }

    /**
     * Selects the row: true for the row wanted. Here any row (the first one).
     */
    public boolean evaluate(Object o) {
        return o instanceof AttributeList;
    }

    /**
     * @return the rows of the table as AttributeLists with "Id"
     */
    protected AxxIterator loadTable() {
        List sel = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
            if (!"Id".equals(columns[i])) {
                sel.add(columns[i]);
            }
        }
        ManagementServer ms = getManagementServer();
        AxxIterator it = new AxxMBTable.MBeanTableIterator(IMTable.getTable(getMOID(), ms), ms,
                (String[]) sel.toArray(new String[sel.size()]));
        return new AxxIteratorWrapper(it, new org.apache.commons.collections.Transformer() {
            public Object transform(Object input) {
                return IMTable.toAttributeList(input);
            }
        });
    }

    /**
     * @return the value of a column in the first row of the iterator (which is closed), null if it
     *         has no rows
     */
    public Object getValueInFirstRow(String column, AxxIterator it) {
        try {
            if (it.hasNext()) {
                Object[] rows = it.next_n(1);
                if (rows.length > 0) {
                    Object r = IMTable.toAttributeList(rows[0]);
                    if (r instanceof AttributeList) {
                        return ((AttributeList) r).getValue(column);
                    }
                }
            }
            return null;
        } finally {
            it.close();
        }
    }

    /**
     * @return the row (read once, until clear), null if the table has none the row accepts
     */
    protected synchronized AttributeList _getRow() {
        if (!loaded) {
            row = null;
            AxxIterator it = loadTable();
            try {
                while (row == null && it.hasNext()) {
                    Object[] rows = it.next_n(Math.max(1, it.getPreferredBatchSize()));
                    if (rows == null || rows.length == 0) {
                        break;
                    }
                    for (int i = 0; i < rows.length && row == null; i++) {
                        if (evaluate(rows[i])) {
                            row = (AttributeList) rows[i];
                        }
                    }
                }
            } finally {
                it.close();
            }
            loaded = true;
        }
        return row;
    }

    /**
     * @return the row, null if there is none
     */
    public Object getValue() {
        return _getRow();
    }

    /**
     * @return the value of a column: as set in the workflow, else as read
     */
    public synchronized Object getValue(String imAttName) {
        Attribute p = pending.getAttribute(imAttName);
        if (p != null) {
            return p.getValue();
        }
        AttributeList r = _getRow();
        return r == null ? null : r.getValue(imAttName);
    }

    /**
     * Sets a column in the workflow.
     */
    public synchronized void setValue(String imAttName, Object value) {
        pending.set(imAttName, value);
    }

    /**
     * @return true if columns were set in the workflow and not committed
     */
    public synchronized boolean isDirty() {
        return !pending.isEmpty();
    }

    /**
     * Adds the columns a new row needs besides those set in the workflow; none here.
     */
    protected void addMandatoryCreatableAttributes(AttributeList modAtts) {
    }

    /**
     * Writes the columns set in the workflow: to the row, or as a new row when there is none.
     */
    public synchronized boolean commit(IStatusFeedback fb) {
        if (pending.isEmpty()) {
            return true;
        }
        try {
            ManagementServer ms = getManagementServer();
            AttributeList r = _getRow();
            AttributeList atts = new AttributeList(pending);
            if (r != null && r.getValue("Id") instanceof MOID) {
                if (fb != null) {
                    fb.setStatusText("Setting " + Committable.prettyPrint(atts) + " on "
                            + Committable.prettyPrint(r.getValue("Id")));
                }
                ms.setAttributes((MOID) r.getValue("Id"), atts);
            } else {
                addMandatoryCreatableAttributes(atts);
                if (fb != null) {
                    fb.setStatusText("Adding row " + Committable.prettyPrint(atts));
                }
                IMTable.getTable(getMOID(), ms).addRow(atts);
            }
            pending.clear();
            loaded = false;
            return true;
        } catch (Exception e) {
            ModelAttribute.log.error("Could not write row of " + imAttPath, e);
            if (fb != null) {
                fb.setStatusText("Could not write " + imAttPath + ". Please see log for more details. " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Drops the columns set in the workflow and the row read.
     */
    public synchronized void clear() {
        pending.clear();
        row = null;
        loaded = false;
    }

    /**
     * A model attribute for one column of a row.
     */
    public static class ColumnAttribute extends Committable {
        private final IMTableRow row;
        private final String column;

        public ColumnAttribute(String name, String group, IMTableRow row, String column) {
            super(name, group, null);
            this.row = row;
            this.column = column;
        }

        public IMTableRow getRow() {
            return row;
        }

        public String getColumn() {
            return column;
        }

        public String getLabel() {
            return column;
        }

        public Object getValue() {
            return applyTransformer(row.getValue(column));
        }

        public void setValue(Object data) {
            super.setValue(data);
            row.setValue(column, data);
        }

        public boolean isDirty() {
            return super.isDirty() && row.isDirty();
        }

        public boolean commit(IStatusFeedback fb) {
            boolean ok = row.commit(fb);
            if (ok) {
                setDirty(false);
            }
            return ok;
        }

        public void clear() {
            super.clear();
            row.clear();
        }
    }
}
