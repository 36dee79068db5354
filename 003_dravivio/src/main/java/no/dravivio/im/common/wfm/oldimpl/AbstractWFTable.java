package no.dravivio.im.common.wfm.oldimpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A table attribute whose rows live in the workflow only (e.g. computed by a discovery): rows are
 * added with {@link #addRow}, get an "Id" from {@link #createRowId}, are edited by setting an
 * AttributeList with their "Id", and are kept in the add map. Reading the value calls
 * {@link #getValue(IMultiStatusFeedback)} with the feedback given at construction; subclasses that
 * compute their rows override that.
 */
public abstract class AbstractWFTable extends ModelAttribute implements TableView, WFTable {

    private final Map rows = new LinkedHashMap();
    private final IMultiStatusFeedback feedback;
    private int seqNum;

    public AbstractWFTable(String name, String actGroup) {
        this(name, actGroup, null);
    }

    /**
     * @param fb the feedback used when the value is read without one
     */
    public AbstractWFTable(String name, String actGroup, IMultiStatusFeedback fb) {
        super(name, actGroup, null);
        this.feedback = fb;
    }

    /**
     * @return the feedback given at construction
     */
    protected IMultiStatusFeedback getFeedback() {
        return feedback;
    }

    /**
     * @return the rows, through {@link #getValue(IMultiStatusFeedback)}
     */
    public Object getValue() {
        return getValue(feedback);
    }

    /**
     * @return an iterator over the rows (AttributeLists); subclasses compute the rows here
     */
    public Object getValue(IMultiStatusFeedback fb) {
        List copy;
        synchronized (this) {
            copy = new ArrayList(rows.values());
        }
        return new AxxIteratorWrapper(copy);
    }

    /**
     * A set value is an edited row: an AttributeList with "Id" and the changed columns.
     */
    public void setValue(Object data) {
        if (data instanceof AttributeList) {
            editRow((AttributeList) data);
        } else {
            super.setValue(data);
        }
    }

    public synchronized MOID addRow(AttributeList newRow) {
        MOID id = createRowId(newRow, seqNum++);
        newRow.set("Id", id);
        rows.put(id, newRow);
        setDirty(true);
        return id;
    }

    /**
     * @return the id of a new row
     */
    public abstract MOID createRowId(AttributeList row, int seqNum);

    public synchronized void editRow(AttributeList editedRow) {
        Object id = editedRow.getValue("Id");
        AttributeList current = (AttributeList) rows.get(id);
        if (current == null) {
            throw new IllegalArgumentException("No row " + id + " in " + getName());
        }
        for (int i = 0; i < editedRow.size(); i++) {
            Attribute a = editedRow.getAttribute(i);
            current.set(a.getName(), a.getValue());
        }
        setDirty(true);
    }

    public synchronized void deleteRow(MOID rowId) {
        rows.remove(rowId);
        setDirty(true);
    }

    /**
     * @return the rows: id to row (live)
     */
    public Map getAddMap() {
        return rows;
    }

    public Set getDeleteSet() {
        return Collections.unmodifiableSet(new LinkedHashSet());
    }

    public Map getEditMap() {
        return Collections.unmodifiableMap(new HashMap());
    }

    public abstract List getAllColumnNames();

    /**
     * Drops all rows.
     */
    public synchronized void clear() {
        rows.clear();
        seqNum = 0;
        super.clear();
    }
}
