package no.dravivio.mgt;

import java.io.Serializable;

/**
 * A reference from an attribute to another MBean, e.g. a sub-object shown as a link.
 */
public class AttRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MOID moid;

    /**
     * A reference to nothing.
     */
    public AttRef() {
        this(null);
    }

    public AttRef(MOID moid) {
        this.moid = moid;
    }

    public MOID getMoid() {
        return moid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttRef)) {
            return false;
        }
        MOID other = ((AttRef) o).moid;
        return moid == null ? other == null : moid.equals(other);
    }

    @Override
    public int hashCode() {
        return moid == null ? 0 : moid.hashCode();
    }

    @Override
    public String toString() {
        return "AttRef[" + moid + "]";
    }
}
