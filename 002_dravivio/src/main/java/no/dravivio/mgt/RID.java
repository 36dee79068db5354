package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Resource identifier: names one managed resource, e.g. an NE by its IP address
 * ("192.168.2.1") or the database resource ("DBResource").
 */
public class RID implements Serializable, Comparable<RID> {

    private static final long serialVersionUID = 1L;

    private final String id;

    public RID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int compareTo(RID other) {
        if (other == null || other.id == null) {
            return id == null ? 0 : 1;
        }
        return id == null ? -1 : id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RID)) {
            return false;
        }
        String oid = ((RID) o).id;
        return id == null ? oid == null : id.equals(oid);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The id itself, so "NE:" + rid gives "NE:192.168.2.1".
     */
    @Override
    public String toString() {
        return id;
    }
}
