/*
 * Stand-in for com.normevan.snmp.GenericAddress of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * An IPv4 address with an optional UDP port, written "a.b.c.d" or "a.b.c.d:port"; without a
 * port it stands for the agent port 161.
 */
public class GenericAddress extends IpAddress {

    private static final long serialVersionUID = 1L;

    private final int port;

    public GenericAddress(String address) {
        super(address.indexOf(':') >= 0 ? address.substring(0, address.indexOf(':')) : address);
        int colon = address.indexOf(':');
        port = colon >= 0 ? Integer.parseInt(address.substring(colon + 1).trim()) : 0;
    }

    int getPort() {
        return port > 0 ? port : super.getPort();
    }

    public boolean equals(Object o) {
        return o instanceof GenericAddress && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return port > 0 ? super.toString() + ":" + port : super.toString();
    }
}
