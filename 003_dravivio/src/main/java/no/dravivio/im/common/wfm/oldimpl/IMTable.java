package no.dravivio.im.common.wfm.oldimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * A model attribute bound to a table of the NE: the table is the one referred to at the end of a
 * dotted path from a root MO (e.g. device, "Users.Snmp"). The value is an iterator over the rows
 * read from the NE (AttributeLists with the row MOID as "Id" and the columns), passed through the
 * transformer (if set) and filtered by the predicate (if set). Rows added, edited (set with an
 * AttributeList holding "Id" and the changed columns) or deleted in the workflow are kept apart
 * ({@link #getAddMap()}, {@link #getEditMap()}, {@link #getDeleteSet()}) until {@link #commit}.
 */
public class IMTable extends Committable implements TableView, WFTable {

    private final MOID root;
    private final String imAttPath;
    private final IMPath path;
    private String[] columns;
    private String[] select;
    private final String rowClass;
    private MOID tableMoid;
    private Predicate predicate;

    private final Map addMap = new LinkedHashMap();
    private final Map editMap = new LinkedHashMap();
    private final Set deleteSet = new LinkedHashSet();
    private int seqNum;

    /**
     * @param name the attribute id in the model
     * @param group the activity that edits it
     * @param root the MO the path starts from
     * @param imAttPath the dotted path to the attribute referring to the table
     * @param columns the columns ("Id" is the row MOID)
     * @param rowClass the class of the rows (for new rows); null to ask the table
     */
    public IMTable(String name, String group, MOID root, String imAttPath, String[] columns, String rowClass) {
        this(name, null, group, root, imAttPath, columns, rowClass);
    }

    /**
     * A table of a context (e.g. one per slot: the root is that slot).
     */
    public IMTable(String name, Object context, String group, MOID root, String imAttPath, String[] columns,
            String rowClass) {
        super(name, context, group, null);
        this.root = root;
        this.imAttPath = imAttPath;
        this.path = imAttPath == null ? null : new IMPath(imAttPath);
        this.rowClass = rowClass;
        setColumns(columns);
    }

    /**
     * A transformer turning the MoAttributeList rows of the NE table into AttributeLists with the
     * row MOID as "Id".
     */
    public class MoAttributeListTransformer implements Transformer {
        public MoAttributeListTransformer() {
        }

        /**
         * @param table the table whose rows are transformed (the enclosing one)
         */
        public MoAttributeListTransformer(IMTable table) {
        }

        public Object transform(Object input) {
            return toAttributeList(input);
        }
    }

    /**
     * @return a MoAttributeList with its MOID as "Id" (first) too, so the row is read either way
     *         (a model reading a table without a transformer of its own takes the rows as the
     *         MoAttributeLists they are read as); anything else unchanged
     */
    public static Object toAttributeList(Object input) {
        if (input instanceof MoAttributeList) {
            MoAttributeList mal = (MoAttributeList) input;
            AttributeList l = new MoAttributeList(mal.getMOID());
            l.add(new Attribute("Id", mal.getMOID()));
            AttributeList atts = mal.getAttributeList();
            for (int i = 0; i < atts.size(); i++) {
                Attribute a = atts.getAttribute(i);
                if (!"Id".equals(a.getName())) {
                    l.add(a);
                }
            }
            return l;
        }
        return input;
    }

    /**
     * The default row transformation (MoAttributeList to AttributeList with "Id"). Tables that
     * are their own transformer override this.
     */
    public Object transform(Object o) {
        return toAttributeList(o);
    }

    public MOID getRoot() {
        return root;
    }

    public String getIMAttributePath() {
        return imAttPath;
    }

    public RID getRID() {
        return root == null ? null : root.getResourceId();
    }

    /**
     * @return the table MO (the path followed from the root; found once)
     */
    public synchronized MOID getMOID() {
        if (tableMoid == null && path != null) {
            tableMoid = path.resolveReference(getManagementServer(), root);
        }
        return tableMoid;
    }

    /**
     * @return the columns
     */
    public String[] getColumns() {
        return columns;
    }

    protected void setColumns(String[] cols) {
        this.columns = cols == null ? new String[] {"Id"} : cols;
        List sel = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
            if (!"Id".equals(columns[i]) && !sel.contains(columns[i])) {
                sel.add(columns[i]);
            }
        }
        this.select = (String[]) sel.toArray(new String[sel.size()]);
    }

    /**
     * @return the columns read from the NE (the columns without "Id")
     */
    public String[] getSelect() {
        return select;
    }

    protected void setSelect(String[] sel) {
        this.select = sel;
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    /**
     * @return the class of the rows: the one given, else the table's
     */
    protected String getRowClassname() {
        if (rowClass != null) {
            return rowClass;
        }
        try {
            return getTable(getMOID(), getManagementServer()).getRowClassname();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only rows the predicate accepts (after the transformation) are in the value.
     */
    public void setPredicate(Predicate predicate) {
        this.predicate = predicate;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    /**
     * @return the rows of the NE table (AttributeLists, transformed and filtered)
     */
    public Object getValue() {
        AxxIterator it = new AxxIteratorWrapper(loadTable(), new MoAttributeListTransformer());
        Transformer t = getTransformer();
        if (t != null) { // the table's own transformer gets the rows with their "Id"
            it = new AxxIteratorWrapper(it, t);
        }
        if (predicate != null) {
            it = new AxxIteratorWrapper(it, predicate);
        }
        return it;
    }

    public Object getValue(IStatusFeedback fb) {
        return getValue();
    }

    /**
     * @return the rows of the NE table as read (MoAttributeLists), without transformation
     */
    protected AxxIterator loadTable() {
        return loadTable(getMOID(), getSelect(), getManagementServer());
    }

    /**
     * @return the rows of a table (MoAttributeLists with the given columns)
     */
    protected AxxIterator loadTable(MOID table, String[] fields, ManagementServer server) {
        return new AxxMBTable.MBeanTableIterator(getTable(table, server), server, fields);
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
                    Object row = toAttributeList(rows[0]);
                    if (row instanceof AttributeList) {
                        return ((AttributeList) row).getValue(column);
                    }
                }
            }
            return null;
        } finally {
            it.close();
        }
    }

    static AxxMBTableMBean getTable(MOID table, ManagementServer server) {
        if (table == null) {
            throw new OperationException("No table MO");
        }
        try {
            return (AxxMBTableMBean) MBeanProxy.createInstance(table, server);
        } catch (ClassNotFoundException e) {
            throw new OperationException("No table interface for " + table, e);
        }
    }

    /**
     * A set value is an edited row: an AttributeList with "Id" and the changed columns.
     */
    public void setValue(Object value) {
        if (value instanceof AttributeList) {
            editRow((AttributeList) value);
        } else {
            super.setValue(value);
        }
    }

    public synchronized MOID addRow(AttributeList newRow) {
        MOID id = createRowId(newRow, seqNum++);
        newRow.set("Id", id);
        addMap.put(id, newRow);
        setDirty(true);
        return id;
    }

    /**
     * @return a temporary id "#n" (n the running number) of the row class in the table's resource
     */
    public MOID createRowId(AttributeList row, int seq) {
        String cls = getRowClassname();
        cls = cls != null ? cls : getName();
        return new MOID(cls, "#" + seq, getRID());
    }

    public synchronized void editRow(AttributeList editedRow) {
        Attribute idAtt = editedRow.getAttribute("Id");
        if (idAtt == null || !(idAtt.getValue() instanceof MOID)) {
            throw new IllegalArgumentException("The edited row of " + getName() + " has no Id");
        }
        MOID id = (MOID) idAtt.getValue();
        AttributeList target = (AttributeList) addMap.get(id);
        if (target == null) {
            target = (AttributeList) editMap.get(id);
            if (target == null) {
                target = new AttributeList();
                target.add(new Attribute("Id", id));
                editMap.put(id, target);
            }
        }
        for (int i = 0; i < editedRow.size(); i++) {
            Attribute a = editedRow.getAttribute(i);
            if (!"Id".equals(a.getName())) {
                target.set(a.getName(), a.getValue());
            }
        }
        setDirty(true);
    }

    public synchronized void deleteRow(MOID rowId) {
        if (addMap.remove(rowId) == null) {
            deleteSet.add(rowId);
        }
        editMap.remove(rowId);
        setDirty(true);
    }

    public Map getAddMap() {
        return addMap;
    }

    public Map getEditMap() {
        return editMap;
    }

    public Set getDeleteSet() {
        return deleteSet;
    }

    /**
     * @return the changes made in the workflow (what a commit writes, as the summary shows it): the
     *         rows added, the rows edited and the ids of the rows deleted
     */
    public synchronized Object getModifiedValue() {
        Map changes = new LinkedHashMap();
        if (!addMap.isEmpty()) {
            changes.put("Added", new ArrayList(addMap.values()));
        }
        if (!editMap.isEmpty()) {
            changes.put("Edited", new ArrayList(editMap.values()));
        }
        if (!deleteSet.isEmpty()) {
            changes.put("Deleted", new ArrayList(deleteSet));
        }
        return changes;
    }

    public synchronized boolean isDirty() {
        return !addMap.isEmpty() || !editMap.isEmpty() || !deleteSet.isEmpty() || super.isDirty();
    }

    /**
     * Adds the columns a new row needs besides those set in the workflow; none here.
     */
    protected void addImplicitCreatableAttributes(AttributeList attList) {
    }

    /**
     * Writes the changes to the NE table: deletes, edits, then new rows.
     *
     * @return true if all succeeded (the changes are then dropped from the workflow)
     */
    public boolean commit(IStatusFeedback fb) {
        ManagementServer server = getManagementServer();
        boolean ok = true;
        String label = prettyPrint(getMOID());
        AxxMBTableMBean table = null;
        synchronized (this) {
            if (!deleteSet.isEmpty() || !addMap.isEmpty()) {
                table = getTable(getMOID(), server);
            }
            for (Iterator it = deleteSet.iterator(); it.hasNext();) {
                MOID row = (MOID) it.next();
                try {
                    status(fb, "Deleting row " + prettyPrint(row) + " of " + label);
                    table.deleteRow(row);
                    it.remove();
                } catch (Exception e) {
                    ok = false;
                    failed(fb, "Could not delete row " + row, e);
                }
            }
            for (Iterator it = editMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                MOID row = (MOID) e.getKey();
                AttributeList atts = (AttributeList) ((AttributeList) e.getValue()).clone();
                atts.removeAttribute("Id");
                try {
                    if (atts.size() > 0) {
                        status(fb, "Setting " + prettyPrint(atts) + " on " + prettyPrint(row));
                        server.setAttributes(row, atts);
                    }
                    it.remove();
                } catch (Exception ex) {
                    ok = false;
                    failed(fb, "Could not set " + prettyPrint(atts) + " on " + row, ex);
                }
            }
            for (Iterator it = addMap.values().iterator(); it.hasNext();) {
                AttributeList atts = (AttributeList) ((AttributeList) it.next()).clone();
                atts.removeAttribute("Id");
                addImplicitCreatableAttributes(atts);
                try {
                    status(fb, "Adding row " + prettyPrint(atts) + " to " + label);
                    table.addRow(atts);
                    it.remove();
                } catch (Exception ex) {
                    ok = false;
                    failed(fb, "Could not add row " + prettyPrint(atts), ex);
                }
            }
            if (ok) {
                setDirty(false);
            }
        }
        return ok;
    }

    private static void status(IStatusFeedback fb, String text) {
        if (fb != null) {
            fb.setStatusText(text);
        }
    }

    private void failed(IStatusFeedback fb, String text, Exception e) {
        log.error(text, e);
        status(fb, text + ". Please see log for more details. " + e.getMessage());
    }

    /**
     * Drops the changes made in the workflow.
     */
    public synchronized void clear() {
        addMap.clear();
        editMap.clear();
        deleteSet.clear();
        seqNum = 0;
        super.clear();
    }
}
