package no.dravivio.common.cache;

/**
 * A stamp made of a value of the source (e.g. an attribute). Equal when the values are equal,
 * or both null.
 */
public class ObjectValidityStamp implements ValidityStamp {

    private final Object value;
    private final String name;

    /**
     * @param value the value (may be null)
     * @param name what the value is, for logs
     */
    public ObjectValidityStamp(Object value, String name) {
        this.value = value;
        this.name = name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ObjectValidityStamp)) {
            return false;
        }
        Object other = ((ObjectValidityStamp) o).value;
        return null == value ? null == other : value.equals(other);
    }

    public int hashCode() {
        return null == value ? 0 : value.hashCode();
    }

    public String toString() {
        return "ObjectValidityStamp[" + name + "=" + value + "]";
    }
}
