/*
 * Stand-in for com.normevan.snmp.TrapPDU of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * An SNMPv1 trap.
 */
public class TrapPDU extends PDU {

    private static final long serialVersionUID = 1L;

    private TimeTicks timestamp = new TimeTicks(0);
    private OID enterprise = new OID("");
    private Integer32 genericTrapType = new Integer32(0);
    private Integer32 specificTrapType = new Integer32(0);
    private IpAddress agentAddress = new IpAddress("0.0.0.0");
    private Target respondingTarget;

    public TrapPDU() {
        setType(org.snmp4j.PDU.V1TRAP);
    }

    public TimeTicks getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeTicks timestamp) {
        this.timestamp = timestamp;
    }

    public OID getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(OID enterprise) {
        this.enterprise = enterprise;
    }

    public Integer32 getGenericTrapType() {
        return genericTrapType;
    }

    public void setGenericTrapType(Integer32 type) {
        this.genericTrapType = type;
    }

    public Integer32 getSpecificTrapType() {
        return specificTrapType;
    }

    public void setSpecificTrapType(Integer32 type) {
        this.specificTrapType = type;
    }

    public IpAddress getAgentAddress() {
        return agentAddress;
    }

    public void setAgentAddress(IpAddress address) {
        this.agentAddress = address;
    }

    /**
     * @return the sender as a CommunityTarget holding the trap's community; null for a trap built
     *         here
     */
    public Target getRespondingTarget() {
        return respondingTarget;
    }

    void setRespondingTarget(Target target) {
        this.respondingTarget = target;
    }

    org.snmp4j.PDU toSnmp4j(int pduType, int version, boolean withValues) {
        org.snmp4j.PDU p = super.toSnmp4j(pduType, version, withValues);
        if (p instanceof org.snmp4j.PDUv1) {
            org.snmp4j.PDUv1 v1 = (org.snmp4j.PDUv1) p;
            v1.setEnterprise(new org.snmp4j.smi.OID(enterprise.getValue()));
            v1.setAgentAddress((org.snmp4j.smi.IpAddress) agentAddress.toSnmp4j());
            v1.setGenericTrap(genericTrapType.getValue());
            v1.setSpecificTrap(specificTrapType.getValue());
            v1.setTimestamp(timestamp.getValue());
        }
        return p;
    }
}
