package no.dravivio.common.val;

/**
 * Legal lengths of a byte array value: min to max bytes.
 */
public class ByteArrayConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    private Integer minBytes;
    private Integer maxBytes;

    public ByteArrayConstraint() {
        super();
    }

    public Integer getMinBytes() {
        return minBytes;
    }

    public void setMinBytes(Integer minBytes) {
        this.minBytes = minBytes;
    }

    public Integer getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(Integer maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * @param value a byte[]
     * @return true when its length lies in min..max; values of other kinds are not checked
     */
    public boolean isLegal(Object value) {
        Object v = raw(value);
        if (v instanceof byte[]) {
            int len = ((byte[]) v).length;
            return (minBytes == null || len >= minBytes.intValue()) && (maxBytes == null || len <= maxBytes.intValue());
        }
        return v != null;
    }

    /**
     * Byte arrays have no AxxValue class of their own here.
     */
    public AxxValue createValue(Object value) {
        throw new UnsupportedOperationException("Byte array values are not made by their constraint");
    }

    public String toString() {
        return minBytes + ".." + maxBytes + " bytes";
    }
}
