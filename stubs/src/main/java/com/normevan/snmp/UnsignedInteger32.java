/*
 * Stand-in for com.normevan.snmp.UnsignedInteger32 of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * An unsigned 32 bit value; base of Counter, Gauge and TimeTicks.
 */
public class UnsignedInteger32 extends Variable {

    private static final long serialVersionUID = 1L;

    private long value;

    public UnsignedInteger32() {
    }

    public UnsignedInteger32(long value) {
        this.value = value & 0xffffffffL;
    }

    public long getValue() {
        return value;
    }

    public int getSyntax() {
        return 71;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.UnsignedInteger32(value);
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedInteger32) o).value == value;
    }

    public int hashCode() {
        return (int) value;
    }

    public String toString() {
        return Long.toString(value);
    }
}
