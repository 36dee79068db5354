/*
 * Stand-in for com.normevan.snmp.usm.Authenticator of the outside SNMP library (not served by
 * any registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp.usm;

import java.io.Serializable;

/**
 * An SNMPv3 authentication protocol ("MD5" or "SHA"); the instances are
 * Session.MD5AUTHENTICATION and Session.SHAAUTHENTICATION.
 */
public final class Authenticator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Authenticator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
