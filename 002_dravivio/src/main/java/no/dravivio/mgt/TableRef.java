package no.dravivio.mgt;

/**
 * A reference from an attribute to a table MBean (see {@link AxxMBTableMBean}) holding rows: a
 * reference to another MBean, the table.
 */
public class TableRef extends AttRef {

    private static final long serialVersionUID = 1L;

    /**
     * A reference to nothing.
     */
    public TableRef() {
        this(null);
    }

    public TableRef(MOID moid) {
        super(moid);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableRef)) {
            return false;
        }
        MOID other = ((TableRef) o).getMoid();
        return getMoid() == null ? other == null : getMoid().equals(other);
    }

    @Override
    public int hashCode() {
        return getMoid() == null ? 0 : getMoid().hashCode();
    }

    @Override
    public String toString() {
        return "TableRef[" + getMoid() + "]";
    }
}
