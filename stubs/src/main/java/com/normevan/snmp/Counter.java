/*
 * Stand-in for com.normevan.snmp.Counter of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * A Counter32 value.
 */
public class Counter extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    public Counter() {
    }

    public Counter(long value) {
        super(value);
    }

    public int getSyntax() {
        return 65;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Counter32(getValue());
    }
}
