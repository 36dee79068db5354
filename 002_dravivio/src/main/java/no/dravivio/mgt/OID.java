package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Object identifier of an MBean instance within its class and resource, e.g. "eqroot" or
 * "sdh:1.2". An id may start with a context in angle brackets, e.g. "&lt;LANX&gt;3.1".
 */
public class OID implements Serializable, Comparable<OID> {

    private static final long serialVersionUID = 1L;

    private final String id;

    public OID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int compareTo(OID other) {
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
        if (!(o instanceof OID)) {
            return false;
        }
        String other = ((OID) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
