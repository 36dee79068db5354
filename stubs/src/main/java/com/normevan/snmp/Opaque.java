/*
 * Stand-in for com.normevan.snmp.Opaque of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * An Opaque value: octets wrapped in their own application tag.
 */
public class Opaque extends OctetString {

    private static final long serialVersionUID = 1L;

    public Opaque(String text) {
        super(text);
    }

    Opaque(byte[] bytes) {
        super(bytes);
    }

    public int getSyntax() {
        return 68;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Opaque(getValue());
    }
}
