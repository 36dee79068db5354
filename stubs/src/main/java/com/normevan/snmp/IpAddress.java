/*
 * Stand-in for com.normevan.snmp.IpAddress of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 address: an SNMP value (IpAddress) and the address of an agent (UDP port 161).
 */
public class IpAddress extends Variable implements Address {

    private static final long serialVersionUID = 1L;

    private final byte[] octets;

    /**
     * @param dotted a dotted IPv4 address such as "127.0.0.1"; anything else gives an invalid
     *        address
     */
    public IpAddress(String dotted) {
        octets = parse(dotted);
    }

    IpAddress(InetAddress address) {
        octets = address == null ? null : address.getAddress();
    }

    private static byte[] parse(String dotted) {
        if (dotted == null) {
            return null;
        }
        String[] parts = dotted.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] b = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(parts[i]);
                if (v < 0 || v > 255) {
                    return null;
                }
                b[i] = (byte) v;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return b;
    }

    public boolean isValid() {
        return octets != null && octets.length == 4;
    }

    /**
     * @return the address, or null when it is not valid
     */
    public InetAddress getInetAddress() {
        if (!isValid()) {
            return null;
        }
        try {
            return InetAddress.getByAddress(octets);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The UDP port requests go to. */
    int getPort() {
        return 161;
    }

    public int getSyntax() {
        return 64;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.IpAddress(isValid() ? octets : new byte[4]);
    }

    public boolean equals(Object o) {
        return o instanceof IpAddress && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        if (!isValid()) {
            return "0.0.0.0";
        }
        return (octets[0] & 0xff) + "." + (octets[1] & 0xff) + "." + (octets[2] & 0xff) + "."
            + (octets[3] & 0xff);
    }
}
