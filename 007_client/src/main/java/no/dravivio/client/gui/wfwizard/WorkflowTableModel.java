package no.dravivio.client.gui.wfwizard;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A table model showing a table attribute of a workflow: {@link #fetch()} reads its rows
 * (AttributeLists with an "Id"), edited cells are written back to the workflow as an
 * AttributeList of the row's "Id" and the changed column. A context (such as a slot) may be set
 * for tables that depend on one.
 */
public class WorkflowTableModel extends AxxTableModel {
    private static final long serialVersionUID = 1L;
    public static final String ID = "Id";

    /** The engine of the workflow; null while edits are not to be written back. */
    protected WFEngine mgr;
    /** The table attribute. */
    protected String tableId;
    private Object context;
    private boolean refetchOnAdd = false;

    /**
     * @param filter the columns shown (null for all)
     */
    public WorkflowTableModel(WFEngine mgr, String tableId, Filter filter) {
        this.mgr = mgr;
        this.tableId = tableId;
        if (filter != null) {
            setFilter(filter);
        }
    }

    public String getTableId() {
        return tableId;
    }

    /** The context the table attribute is read in (null for none). */
    public void setContext(String context) {
        this.context = context;
    }

    public Object getContext() {
        return context;
    }

    /** Whether {@link #fetch()} is to be repeated after a row was added. */
    public void setRefetchOnAdd(boolean refetch) {
        refetchOnAdd = refetch;
    }

    public boolean isRefetchOnAdd() {
        return refetchOnAdd;
    }

    private Object readTable() {
        return context != null ? mgr.get(context, tableId) : mgr.get(tableId);
    }

    /**
     * Reads the rows of the table attribute anew (on the caller's thread).
     */
    public void fetch() {
        removeAll();
        Iterator rows = null;
        try {
            rows = rowsOf(readTable());
            while (rows.hasNext()) {
                Object row = rows.next();
                if (row instanceof AttributeList) {
                    add((AttributeList) row);
                } else if (row instanceof Map) {
                    add((Map) row);
                }
            }
        } finally {
            closeRows(rows);
            // rows read are no new rows
            getAddedRows().clear();
        }
    }

    private static void closeRows(Iterator rows) {
        if (rows instanceof AxxIterator) {
            ((AxxIterator) rows).close();
        }
    }

    private static Iterator rowsOf(Object value) {
        if (value instanceof AxxIterator || value instanceof Iterator) {
            return (Iterator) value;
        } else if (value instanceof Collection) {
            return ((Collection) value).iterator();
        } else if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value).iterator();
        }
        return java.util.Collections.emptyList().iterator();
    }

    /**
     * Adds a row read from the workflow: the columns of the filter (all without one), MOIDs as
     * GUIMOIDs.
     */
    public void add(AttributeList list) {
        OrderedMap row = new OrderedMap();
        for (int i = 0; i < list.size(); i++) {
            Attribute a = list.getAttribute(i);
            if (filter == null || filter.isValid(a.getName()) || ID.equals(a.getName())) {
                Object value = a.getValue();
                row.put(a.getName(), value instanceof MOID ? GUIMOID.getInstance((MOID) value) : value);
            }
        }
        if (!row.isEmpty()) {
            add(row);
        }
    }

    /**
     * Adds the rows of a table attribute read from the workflow (AttributeLists; other elements
     * are skipped) and closes the iterator.
     */
    public void add(AxxIterator rows) {
        if (rows == null) {
            return;
        }
        try {
            while (rows.hasNext()) {
                Object o = rows.next();
                if (o instanceof AttributeList) {
                    add((AttributeList) o);
                }
            }
        } finally {
            rows.close();
        }
    }

    /**
     * Reads one row again (found by its id), keeping the values of the columns to ignore.
     */
    public void refetch(MOID rowId, List<String> ignore) {
        Iterator rows = rowsOf(readTable());
        try {
            while (rows.hasNext()) {
                Object o = rows.next();
                if (!(o instanceof AttributeList)) {
                    continue;
                }
                AttributeList list = (AttributeList) o;
                if (rowId.equals(list.getValue(ID))) {
                    int index = indexOfId(rowId);
                    if (index < 0) {
                        return;
                    }
                    Map row = getRow(index);
                    for (int i = 0; i < list.size(); i++) {
                        Attribute a = list.getAttribute(i);
                        if ((ignore == null || !ignore.contains(a.getName())) && row.containsKey(a.getName())) {
                            Object value = a.getValue();
                            row.put(a.getName(), value instanceof MOID ? GUIMOID.getInstance((MOID) value) : value);
                        }
                    }
                    fireTableRowsUpdated(index, index);
                    return;
                }
            }
        } finally {
            closeRows(rows);
        }
    }

    /** The index of the row with the id, or -1. */
    public int indexOfId(MOID rowId) {
        for (int i = 0; i < getRowCount(); i++) {
            Object id = getRow(i).get(ID);
            if (rowId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats a row as a new one, so its creatable columns (such as the given one) may be edited.
     */
    public void markRowAsAdded(int row, String columnId) {
        if (row >= 0 && row < data.size()) {
            getAddedRows().put(data.get(row), null);
            fireTableCellUpdated(row, getColumnIndex(columnId));
        }
    }

    /**
     * Writes an edited cell to the workflow (when the engine is set).
     */
    public boolean setValueAt(Object value, String columnId, int row) {
        boolean result = super.setValueAt(value, columnId, row);
        if (mgr != null) {
            Object id = getRow(row).get(ID);
            AttributeList list = new AttributeList(2);
            list.add(new Attribute(ID, id));
            list.add(new Attribute(columnId, value));
            try {
                if (context != null) {
                    mgr.set(context, tableId, list);
                } else {
                    mgr.set(tableId, list);
                }
            } catch (RuntimeException e) {
                Logger.getLogger().error("Unable to set " + columnId + " of " + tableId, e);
                return false;
            }
        }
        return result;
    }

    /**
     * Sets a cell of the model only, without writing it to the workflow (for values read from
     * it).
     */
    public boolean setValueAtBypass(Object value, String columnId, int row) {
        return super.setValueAt(value, columnId, row);
    }

    /**
     * A row added in the window (the Add Row of AxxFormTable) is a new row of the table attribute
     * of the workflow (see {@link #addRow}), its creatable columns editable.
     */
    public Map addTemporaryRow(Map constraints, Filter filter) {
        Map row = super.addTemporaryRow(constraints, filter);
        if (mgr == null || constraints == null) {
            return row;
        }
        removeRow(row);
        int index = indexOfId(addRow(row));
        markRowAsAdded(index, ID);
        return getRow(index);
    }

    /**
     * Adds a new row to the table attribute of the workflow; with refetch on add, the table is
     * read again, else the row is added as it was given with its new id.
     */
    public MOID addRow(Map values) {
        AttributeList list = new AttributeList();
        for (Object k : values.keySet()) {
            list.add(new Attribute(k.toString(), values.get(k)));
        }
        MOID id = mgr.addRow(tableId, list);
        if (refetchOnAdd) {
            fetch();
        } else {
            OrderedMap row = new OrderedMap();
            row.putAll(values);
            row.put(ID, GUIMOID.getInstance(id));
            add(row);
        }
        return id;
    }

    /** Deletes a row of the table attribute of the workflow and of the model. */
    public void deleteRow(int row) {
        Object id = getRow(row).get(ID);
        if (id instanceof MOID) {
            mgr.deleteRow(tableId, (MOID) id);
        }
        removeRow(row);
    }
}
