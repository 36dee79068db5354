package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An SNMP OBJECT IDENTIFIER value, kept in the form it was given (dotted numbers or a MIB name
 * with an instance part).
 */
public class ObjectIdentifier implements Serializable {

    static final long serialVersionUID = 6392041577810934121L;

    private final String oid;

    public ObjectIdentifier(String oid) {
        if (oid == null) {
            throw new IllegalArgumentException("null object identifier");
        }
        this.oid = oid.trim();
    }

    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) o).oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        return oid;
    }
}
