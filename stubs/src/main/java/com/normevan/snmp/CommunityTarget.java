/*
 * Stand-in for com.normevan.snmp.CommunityTarget of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * A community based (SNMPv1 by default, or v2c) target.
 */
public class CommunityTarget extends Target {

    private static final long serialVersionUID = 1L;

    private OctetString community = new OctetString("public");

    public CommunityTarget() {
        super(null);
    }

    public CommunityTarget(Address address) {
        super(address);
    }

    public void setCommunity(String community) {
        this.community = new OctetString(community);
    }

    public void setCommunity(OctetString community) {
        this.community = community;
    }

    public OctetString getCommunity() {
        return community;
    }
}
