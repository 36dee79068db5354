package no.dravivio.mgt;

import no.dravivio.common.AbstractAxxIterator;

/**
 * Iterates the rows of a table of a resource, each as a {@link MoAttributeList} with "Id" and the
 * fields read from the resource. The rows are fetched on first use.
 */
public abstract class AbstractGetRowIterator extends AbstractAxxIterator {

    private final ManagedResource resource;
    private final String[] fields;
    private MOID[] rows;
    private int next;

    protected AbstractGetRowIterator(ManagedResource resource, String[] fields) {
        this.resource = resource;
        this.fields = fields;
    }

    /**
     * The MOIDs of the rows.
     */
    public abstract MOID[] fetchRows(ManagedResource resource);

    private MOID[] rows() {
        if (rows == null) {
            rows = fetchRows(resource);
            if (rows == null) {
                rows = new MOID[0];
            }
        }
        return rows;
    }

    public Object[] next_n(int n) {
        MOID[] all = rows();
        int count = Math.max(0, Math.min(n, all.length - next));
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            MOID row = all[next++];
            MoAttributeList list = new MoAttributeList(row);
            list.add("Id", row);
            if (fields == null || fields.length > 0) {
                AttributeList values = resource.getAttributes(row, fields);
                for (Attribute a : values) {
                    if (!"Id".equals(a.getName())) {
                        list.add(a);
                    }
                }
            }
            result[i] = list;
        }
        return result;
    }

    public boolean hasNext() {
        return next < rows().length;
    }

    public int size() {
        return rows().length;
    }

    public int getPreferredBatchSize() {
        return 10;
    }

    public void close() {
        next = rows().length;
    }
}
