/*
 * Stand-in for com.normevan.snmp.TrapEvent of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * A received trap or notification.
 */
public class TrapEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PDU pdu;
    private final String community;

    TrapEvent(PDU pdu, String community) {
        this.pdu = pdu;
        this.community = community;
    }

    /**
     * @return a TrapPDU for an SNMPv1 trap, a PDU for an SNMPv2c/v3 notification
     */
    public Object getPDU() {
        return pdu;
    }

    /**
     * @return the community of a v1/v2c trap, the user name of a v3 notification
     */
    public String getCommunity() {
        return community;
    }
}
