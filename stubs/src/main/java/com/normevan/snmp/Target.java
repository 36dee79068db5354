/*
 * Stand-in for com.normevan.snmp.Target of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * Where and how a request is sent. The timeout is counted in units of 10 ms (a caller with
 * milliseconds divides by 10) and applies to each of the 1 + retries attempts.
 */
public abstract class Target implements Serializable {

    private static final long serialVersionUID = 1L;

    private Address address;
    private long timeout = 100;
    private int retries = 1;
    private int version;

    protected Target(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }

    void setAddress(Address address) {
        this.address = address;
    }

    /**
     * @return the timeout in units of 10 ms
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout in units of 10 ms
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    int getVersion() {
        return version;
    }

    /**
     * @param version 0 SNMPv1, 1 SNMPv2c, 3 SNMPv3
     */
    public void setVersion(int version) {
        this.version = version;
    }
}
