/*
 * Stand-in for com.normevan.snmp.OID of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.util.Arrays;

/**
 * An OBJECT IDENTIFIER. Sub-identifiers are unsigned 32 bit values kept in ints.
 */
public class OID extends Variable implements Cloneable {

    private static final long serialVersionUID = 1L;

    private int[] value;

    /**
     * @param dotted e.g. "1.3.6.1.2.1.1.3.0", a leading dot allowed; text that is not a dotted
     *        number gives an empty OID
     */
    public OID(String dotted) {
        value = parse(dotted);
    }

    OID(int[] value) {
        this.value = value.clone();
    }

    private static int[] parse(String dotted) {
        String s = dotted == null ? "" : dotted.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (s.isEmpty()) {
            return new int[0];
        }
        String[] parts = s.split("\\.", -1);
        int[] arcs = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                long arc = Long.parseLong(parts[i]);
                if (arc < 0 || arc > 0xffffffffL) {
                    return new int[0];
                }
                arcs[i] = (int) arc;
            }
        } catch (NumberFormatException e) {
            return new int[0];
        }
        return arcs;
    }

    public int[] getValue() {
        return value.clone();
    }

    public int length() {
        return value.length;
    }

    public int getAt(int index) {
        return value[index];
    }

    /**
     * Appends the sub-identifiers of a dotted suffix such as ".3" or "3.1".
     */
    public void append(String suffix) {
        int[] more = parse(suffix);
        int[] joined = Arrays.copyOf(value, value.length + more.length);
        System.arraycopy(more, 0, joined, value.length, more.length);
        value = joined;
    }

    /**
     * Removes the last n sub-identifiers.
     */
    public void trim(int n) {
        value = Arrays.copyOf(value, Math.max(0, value.length - n));
    }

    /**
     * Compares the first n sub-identifiers (unsigned); an OID with fewer than n of them sorts
     * before a longer one with the same start.
     */
    public int leftCompare(int n, OID other) {
        int common = Math.min(n, Math.min(value.length, other.value.length));
        for (int i = 0; i < common; i++) {
            int c = Integer.compareUnsigned(value[i], other.value[i]);
            if (c != 0) {
                return c;
            }
        }
        return Math.min(n, value.length) - Math.min(n, other.value.length);
    }

    /**
     * Compares the last n sub-identifiers of both OIDs (unsigned, left to right).
     */
    public int rightCompare(int n, OID other) {
        int count = Math.min(n, Math.min(value.length, other.value.length));
        int a = value.length - count;
        int b = other.value.length - count;
        for (int i = 0; i < count; i++) {
            int c = Integer.compareUnsigned(value[a + i], other.value[b + i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public Object clone() {
        return new OID(value);
    }

    public int getSyntax() {
        return 6;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.OID(value);
    }

    public boolean equals(Object o) {
        return o instanceof OID && Arrays.equals(((OID) o).value, value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(value[i] & 0xffffffffL);
        }
        return sb.toString();
    }
}
