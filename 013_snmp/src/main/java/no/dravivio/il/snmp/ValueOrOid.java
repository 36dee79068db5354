package no.dravivio.il.snmp;

/**
 * What an attribute mapping gives: either the OID to read from the network element (type OID) or
 * the value itself (type VALUE).
 */
public class ValueOrOid {

    /** The value is the attribute value. */
    public static final int VALUE = 0;
    /** The value is the OID string to read. */
    public static final int OID = 1;

    private final int type;
    private final Object value;

    public ValueOrOid(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return (type == OID ? "oid:" : "value:") + value;
    }
}
