/*
 * Stand-in for com.normevan.snmp.Counter64 of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * A 64 bit counter (the long is read as unsigned).
 */
public class Counter64 extends Variable {

    private static final long serialVersionUID = 1L;

    private long value;

    public Counter64() {
    }

    public Counter64(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public int getSyntax() {
        return 70;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Counter64(value);
    }

    public boolean equals(Object o) {
        return o instanceof Counter64 && ((Counter64) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return Long.toUnsignedString(value);
    }
}
