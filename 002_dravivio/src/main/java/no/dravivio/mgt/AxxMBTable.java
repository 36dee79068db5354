package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.TableAlteredNotification;

/**
 * The table MBean (class "no.dravivio.mgt.AxxMBTable"), reached through the
 * {@link AxxMBTableMBean} interface of its proxies. A table of the database holds its rows in its
 * resource (attribute "rows"), with the MBean and attribute it belongs to ("parent",
 * "parentAtt"), whose attribute info gives the row class and table access; each row added or
 * deleted is announced by a TableAlteredNotification. A table of an NE gets
 * its rows from a {@link RowProvider}.
 */
public class AxxMBTable extends DefaultDynamicMBean {

    public static final String CLASS_NAME = "no.dravivio.mgt.AxxMBTable";

    /**
     * Gives the rows of a table of an NE.
     */
    public interface RowProvider {

        MOID[] getRows(ManagedResource resource);

        /**
         * The rows as {@link MoAttributeList}s with the fields, null for all.
         */
        AxxIterator getRowIterator(ManagedResource resource, String[] fields);

        AxxIterator getAttributes(ManagedResource resource, String[] fields);

        String getRowClassname();

        AxxIntConstraint getRowsConstraint();
    }

    private final RowProvider provider;
    private final int access;
    private final MOID[] initialRows;
    private final int maxRows;
    private AxxIntConstraint rowsConstraint;

    public AxxMBTable(MBeanInfo info) {
        super(info != null ? info : defaultInfo());
        this.provider = null;
        this.access = -1;
        this.initialRows = new MOID[0];
        this.maxRows = -1;
    }

    /**
     * A table of an NE.
     *
     * @param access the table access bits
     */
    public AxxMBTable(RowProvider provider, int access) {
        this(provider, access, null, -1);
    }

    /**
     * A table whose rows come from the provider or, without one, from its resource (the given
     * rows until it has one).
     *
     * @param access the table access bits
     * @param maxRows the most rows the table may have, -1 for no limit
     */
    public AxxMBTable(RowProvider provider, int access, MOID[] rows, int maxRows) {
        super(defaultInfo());
        this.provider = provider;
        this.access = access;
        this.initialRows = rows == null ? new MOID[0] : rows;
        this.maxRows = maxRows;
    }

    private static MBeanInfo defaultInfo() {
        MBeanInfo info = new MBeanInfo(CLASS_NAME, "Table");
        info.setAttributes(new MBeanAttributeInfo[]{
                new MBeanAttributeInfo("Id", MOID.class.getName(), "Object Id", true, false, false),
                new MBeanAttributeInfo("RowClassname", String.class.getName(), "Class of the rows", true, false, false),
                new MBeanAttributeInfo("Access", Integer.class.getName(), "Table access", true, false, false),
                new MBeanAttributeInfo("Rows", MOID[].class.getName(), "The rows", true, false, false),
                new MBeanAttributeInfo("BatchSize", Integer.class.getName(), "Rows per fetch", true, false, false)});
        return info;
    }

    private Object stored(String name) {
        return resource == null ? null : resource.getAttribute(moid, name, true);
    }

    /**
     * The attribute of the owning MBean that this database table is the value of, or null.
     */
    private MBeanAttributeInfo parentAttribute() {
        Object parent = stored("parent");
        Object parentAtt = stored("parentAtt");
        if (!(parent instanceof MOID) || !(parentAtt instanceof String) || resource.getMBeanContainer() == null) {
            return null;
        }
        MBeanInfo info = resource.getMBeanContainer().getMBeanRepository().getMBeanInfo((MOID) parent);
        return info == null ? null : info.getAttribute((String) parentAtt);
    }

    public MOID[] getRows() {
        if (provider != null) {
            MOID[] rows = provider.getRows(resource);
            return rows == null ? new MOID[0] : rows;
        }
        Object rows = stored("rows");
        return rows instanceof MOID[] ? (MOID[]) rows : initialRows;
    }

    public String getRowClassname() {
        if (provider != null) {
            return provider.getRowClassname();
        }
        Object cls = stored("RowClassname");
        if (cls instanceof String) {
            return (String) cls;
        }
        MBeanAttributeInfo att = parentAttribute();
        return att == null ? null : att.getType();
    }

    public int getAccess() {
        if (access >= 0) {
            return access;
        }
        Object stored = stored("Access");
        if (stored instanceof Integer) {
            return ((Integer) stored).intValue();
        }
        MBeanAttributeInfo att = parentAttribute();
        return att == null ? 0 : att.getTableAccess();
    }

    /**
     * The constraint of the provider, else 0 to the maximum number of rows when there is one.
     */
    public synchronized AxxIntConstraint getRowsConstraint() {
        if (provider != null) {
            return provider.getRowsConstraint();
        }
        if (rowsConstraint == null && maxRows >= 0) {
            rowsConstraint = new AxxIntConstraint();
            rowsConstraint.addRange(0, maxRows);
        }
        return rowsConstraint;
    }

    public int getBatchSize() {
        return Math.max(1, resource.getMultipleOperationsSize());
    }

    /**
     * The default values of the attributes of the row class that have one.
     */
    public Map getDefaultValues() {
        Map<String, Object> result = new HashMap<String, Object>();
        String rowClass = getRowClassname();
        if (rowClass != null && resource != null && resource.getMBeanContainer() != null) {
            MBeanInfo info = resource.getMBeanContainer().getMBeanRepository().getMBeanInfo(
                    new MOID(rowClass, null, moid.getResourceId()));
            if (info != null) {
                MBeanAttributeInfo[] atts = info.getAttributes();
                for (int i = 0; i < atts.length; i++) {
                    if (atts[i].getDefaultValue() != null) {
                        result.put(atts[i].getName(), atts[i].getDefaultValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The rows with the fields as their MBeans give them (read through the management server, with
     * the conversions and getters of the row class), for tables of the database and of an NE.
     */
    public AxxIterator getRowIterator(String[] fields) {
        return new MBeanTableIterator(getRows(), context.getManagementServer(), fields);
    }

    /**
     * @throws OperationException if the table has its maximum number of rows
     */
    public MOID addRow(AttributeList attributes) {
        checkRoom(1);
        MOID row = resource.addRow(moid, attributes, getRowClassname());
        sendTableAltered(row, TableAlteredNotification.ROW_ADDED);
        return row;
    }

    /**
     * Tells the listeners of the notification handler that a row of a database table (one
     * without row provider) was added or deleted.
     */
    private void sendTableAltered(MOID row, int event) {
        NotificationHandler handler = context == null ? null : context.getNotificationHandler();
        if (provider == null && handler != null && row != null) {
            long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
            handler.handleNotification(new TableAlteredNotification(moid, row, event, seq), null);
        }
    }

    private void checkRoom(int more) {
        if (provider == null && maxRows >= 0 && getRows().length + more > maxRows) {
            throw new OperationException("Table " + moid + " takes at most " + maxRows + " rows", moid);
        }
    }

    public AxxIterator addRows(AttributeList[] rows) {
        checkRoom(rows.length);
        if (provider == null) {
            List<MOID> added = new ArrayList<MOID>();
            for (int i = 0; i < rows.length; i++) {
                added.add(addRow(rows[i]));
            }
            return readBack(new AxxIteratorWrapper(added));
        }
        List<AttributeList> list = new ArrayList<AttributeList>();
        for (int i = 0; i < rows.length; i++) {
            list.add(rows[i]);
        }
        return readBack(resource.addRows(moid, list, getRowClassname()));
    }

    /**
     * The rows of the MOIDs of the iterator, each read back as {@link #getRowIterator(String[])}
     * gives it (a {@link MoAttributeList} with "Id" among its attributes).
     */
    private AxxIterator readBack(AxxIterator moids) {
        List<MOID> rows = new ArrayList<MOID>();
        while (moids.hasNext()) {
            rows.add((MOID) moids.next());
        }
        moids.close();
        return new MBeanTableIterator(rows.toArray(new MOID[0]), context.getManagementServer(), null);
    }

    public void deleteRow(MOID row) {
        resource.deleteRow(row, getRowClassname());
        sendTableAltered(row, TableAlteredNotification.ROW_DELETED);
    }

    public AxxIterator deleteRows(MOIDList rows) {
        AxxIterator result = resource.deleteRows(rows, getRowClassname());
        for (Object row : rows) {
            sendTableAltered((MOID) row, TableAlteredNotification.ROW_DELETED);
        }
        return result;
    }

    /**
     * Sets the attributes of the rows; those of a table of an NE through the row MBeans (their
     * setters and conversions), one row after the other, in the MBean container: the management
     * server's invokeEditRows has checked and audits the edit, its setAttributes would audit it again.
     *
     * @return the rows as read back, see {@link #readBack(AxxIterator)}
     */
    public AxxIterator editRows(MoAttributeList[] rows) {
        if (provider == null) {
            return readBack(resource.editRows(rows));
        }
        List<MOID> edited = new ArrayList<MOID>();
        for (int i = 0; i < rows.length; i++) {
            try {
                resource.getMBeanContainer().setAttributes(rows[i].getMOID(), rows[i].getAttributeList());
            } catch (MBeanException e) {
                throw new OperationException("Could not set row " + rows[i].getMOID(), e);
            }
            edited.add(rows[i].getMOID());
        }
        return readBack(new AxxIteratorWrapper(edited));
    }

    /**
     * Deletes all rows.
     */
    public void clear() {
        MOID[] rows = getRows();
        if (rows.length > 0) {
            AxxIterator result = deleteRows(new MOIDList(rows));
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * The operation "getAttributes" of the {@link AxxMBTableMBean} interface gives the rows, as
     * {@link #getRowIterator(String[])}; everything else as for other MBeans.
     */
    @Override
    public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException {
        if ("getAttributes".equals(operation) && params != null && params.length == 1
                && (params[0] == null || params[0] instanceof String[])) {
            return provider != null ? provider.getAttributes(resource, (String[]) params[0])
                    : getRowIterator((String[]) params[0]);
        }
        return super.invoke(operation, params, signature);
    }

    /**
     * Iterates the rows of a table, each as a {@link MoAttributeList} of the given attributes read
     * through the management server.
     */
    public static class MBeanTableIterator extends AbstractAxxIterator {

        private final MOID[] rows;
        private final ManagementServer server;
        private final String[] attributes;
        private int next;

        public MBeanTableIterator(AxxMBTableMBean table, ManagementServer server, String[] attributes) {
            this(table.getRows(), server, attributes);
        }

        MBeanTableIterator(MOID[] rows, ManagementServer server, String[] attributes) {
            this.rows = rows;
            this.server = server;
            this.attributes = attributes;
        }

        public Object[] next_n(int n) {
            int count = Math.max(0, Math.min(n, rows.length - next));
            Object[] result = new Object[count];
            for (int i = 0; i < count; i++) {
                MOID row = rows[next++];
                MoAttributeList list = new MoAttributeList(row);
                try {
                    list.addAll(server.getAttributes(row, attributes != null ? attributes : attributeNames(row)));
                } catch (MBeanException e) {
                    throw new OperationException("Could not read row " + row, e);
                }
                result[i] = list;
            }
            return result;
        }

        /** A row read without names reads every attribute of its MBean info. */
        private String[] attributeNames(MOID row) {
            MBeanAttributeInfo[] infos = server.getMBeanInfo(row).getAttributes();
            String[] names = new String[infos.length];
            for (int i = 0; i < infos.length; i++) {
                names[i] = infos[i].getName();
            }
            return names;
        }

        public boolean hasNext() {
            return next < rows.length;
        }

        public int size() {
            return rows.length;
        }

        public int getPreferredBatchSize() {
            return 10;
        }

        public void close() {
            next = rows.length;
        }
    }
}
