package no.dravivio.mgt;

import java.io.Serializable;

/**
 * A reference from an attribute to a table MBean (see {@link AxxMBTableMBean}) holding rows.
 */
public class TableRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MOID moid;

    /**
     * A reference to nothing.
     */
    public TableRef() {
        this(null);
    }

    public TableRef(MOID moid) {
        this.moid = moid;
    }

    public MOID getMoid() {
        return moid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableRef)) {
            return false;
        }
        MOID other = ((TableRef) o).moid;
        return moid == null ? other == null : moid.equals(other);
    }

    @Override
    public int hashCode() {
        return moid == null ? 0 : moid.hashCode();
    }

    @Override
    public String toString() {
        return "TableRef[" + moid + "]";
    }
}
