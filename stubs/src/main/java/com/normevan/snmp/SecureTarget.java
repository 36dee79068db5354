/*
 * Stand-in for com.normevan.snmp.SecureTarget of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * An SNMPv3 target: a USM user at an agent whose authoritative engine id is known.
 */
public class SecureTarget extends Target {

    private static final long serialVersionUID = 1L;

    private final byte[] engineID;
    private final UsmUser user;

    public SecureTarget(Address address, byte[] engineID, UsmUser user) {
        super(address);
        this.engineID = engineID;
        this.user = user;
        setVersion(3);
    }

    public byte[] getAuthoritativeEngineID() {
        return engineID;
    }

    UsmUser getUser() {
        return user;
    }
}
