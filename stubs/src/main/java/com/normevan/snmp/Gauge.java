/*
 * Stand-in for com.normevan.snmp.Gauge of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * A Gauge32 value (also Unsigned32 on the wire).
 */
public class Gauge extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    public Gauge() {
    }

    public Gauge(long value) {
        super(value);
    }

    public int getSyntax() {
        return 66;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Gauge32(getValue());
    }
}
