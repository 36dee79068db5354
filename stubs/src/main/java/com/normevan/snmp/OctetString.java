/*
 * Stand-in for com.normevan.snmp.OctetString of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An OCTET STRING. Text maps to bytes one to one (ISO-8859-1), so every byte survives a round
 * trip through a String.
 */
public class OctetString extends Variable {

    private static final long serialVersionUID = 1L;

    private byte[] value;

    public OctetString() {
        value = new byte[0];
    }

    public OctetString(String text) {
        value = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public OctetString(byte[] bytes) {
        value = bytes.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** Used by Message.decode, which hands the community back in a passed OctetString. */
    void setValue(byte[] bytes) {
        value = bytes.clone();
    }

    public int length() {
        return value.length;
    }

    public byte getAt(int index) {
        return value[index];
    }

    public void append(byte b) {
        value = Arrays.copyOf(value, value.length + 1);
        value[value.length - 1] = b;
    }

    public int getSyntax() {
        return 4;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.OctetString(value);
    }

    public boolean equals(Object o) {
        return o instanceof OctetString && o.getClass() == getClass()
            && Arrays.equals(((OctetString) o).value, value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }
}
