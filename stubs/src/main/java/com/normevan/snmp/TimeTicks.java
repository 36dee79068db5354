/*
 * Stand-in for com.normevan.snmp.TimeTicks of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * Hundredths of a second since some epoch.
 */
public class TimeTicks extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    public TimeTicks() {
    }

    public TimeTicks(long value) {
        super(value);
    }

    public int getSyntax() {
        return 67;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.TimeTicks(getValue());
    }
}
