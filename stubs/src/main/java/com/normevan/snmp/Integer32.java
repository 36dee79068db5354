/*
 * Stand-in for com.normevan.snmp.Integer32 of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * A signed 32 bit INTEGER.
 */
public class Integer32 extends Variable {

    private static final long serialVersionUID = 1L;

    private int value;

    public Integer32() {
    }

    public Integer32(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Used by Message.decode, which hands the message version back in a passed Integer32. */
    void setValue(int value) {
        this.value = value;
    }

    public int getSyntax() {
        return 2;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Integer32(value);
    }

    public boolean equals(Object o) {
        return o instanceof Integer32 && ((Integer32) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
