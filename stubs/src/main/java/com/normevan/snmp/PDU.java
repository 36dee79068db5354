/*
 * Stand-in for com.normevan.snmp.PDU of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A protocol data unit: the bindings of a request, a response or an SNMPv2/v3 notification.
 */
public class PDU implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String[] ERRORS = {
        "noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "noAccess",
        "wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation",
        "inconsistentValue", "resourceUnavailable", "commitFailed", "undoFailed",
        "authorizationError", "notWritable", "inconsistentName"
    };

    private List<VariableBinding> bindings = new ArrayList<VariableBinding>();
    private int type = org.snmp4j.PDU.GET;
    private int requestId;
    private int errorStatus;
    private int errorIndex;
    private int nonRepeaters;
    private int maxRepetitions;
    private byte[] contextEngineID;
    private Address peerAddress;

    public PDU() {
    }

    public PDU(VariableBinding[] vbs) {
        setVariableBindingList(vbs);
    }

    /**
     * @return a copy of the binding array, never null
     */
    public VariableBinding[] getVariableBindingList() {
        return bindings.toArray(new VariableBinding[0]);
    }

    public void setVariableBindingList(VariableBinding[] vbs) {
        bindings = new ArrayList<VariableBinding>();
        if (vbs != null) {
            for (VariableBinding vb : vbs) {
                bindings.add(vb);
            }
        }
    }

    public VariableBinding getVariableBinding(int index) {
        return bindings.get(index);
    }

    public void setVariableBinding(int index, VariableBinding vb) {
        bindings.set(index, vb);
    }

    public void append(VariableBinding vb) {
        bindings.add(vb);
    }

    public void removeVariableBinding(int index) {
        bindings.remove(index);
    }

    public int length() {
        return bindings.size();
    }

    public Integer32 getErrorStatus() {
        return new Integer32(errorStatus);
    }

    public Integer32 getErrorIndex() {
        return new Integer32(errorIndex);
    }

    /**
     * @return the request id; set on a request by the Session when it is sent
     */
    public Integer32 getRequestId() {
        return new Integer32(requestId);
    }

    /**
     * @return the error status as text, e.g. "noSuchName(2)"
     */
    public String toStringErrorStatus() {
        String name = errorStatus >= 0 && errorStatus < ERRORS.length ? ERRORS[errorStatus] : "unknown";
        return name + "(" + errorStatus + ")";
    }

    public void setNonRepeaters(Integer32 n) {
        nonRepeaters = n.getValue();
    }

    public void setMaxRepetitions(Integer32 n) {
        maxRepetitions = n.getValue();
    }

    public void setContextEngineID(byte[] engineID) {
        contextEngineID = engineID == null ? null : engineID.clone();
    }

    public byte[] getContextEngineID() {
        return contextEngineID;
    }

    /**
     * @return the sender of a received PDU, printed "a.b.c.d:port"; 0.0.0.0 for a PDU built here
     */
    public Address getPeerAddress() {
        return peerAddress != null ? peerAddress : new GenericAddress("0.0.0.0");
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * Builds the SNMP4J PDU of this one, as the given type and SNMP version (0 v1, 1 v2c, 3 v3),
     * with the values of the bindings or with their names only.
     */
    org.snmp4j.PDU toSnmp4j(int pduType, int version, boolean withValues) {
        org.snmp4j.PDU p;
        if (version == 3) {
            org.snmp4j.ScopedPDU scoped = new org.snmp4j.ScopedPDU();
            if (contextEngineID != null) {
                scoped.setContextEngineID(new org.snmp4j.smi.OctetString(contextEngineID));
            }
            p = scoped;
        } else if (version == 0) {
            p = new org.snmp4j.PDUv1();
        } else {
            p = new org.snmp4j.PDU();
        }
        p.setType(pduType);
        for (VariableBinding vb : bindings) {
            p.add(vb.toSnmp4j(withValues));
        }
        p.setRequestID(new org.snmp4j.smi.Integer32(requestId));
        if (pduType == org.snmp4j.PDU.GETBULK && version != 0) {
            p.setNonRepeaters(nonRepeaters);
            p.setMaxRepetitions(maxRepetitions);
        } else {
            p.setErrorStatus(errorStatus);
            p.setErrorIndex(errorIndex);
        }
        return p;
    }

    /**
     * Copies an SNMP4J PDU; a v1 trap becomes a TrapPDU.
     */
    static PDU fromSnmp4j(org.snmp4j.PDU p, Address peer) {
        PDU result;
        if (p instanceof org.snmp4j.PDUv1 && p.getType() == org.snmp4j.PDU.V1TRAP) {
            org.snmp4j.PDUv1 v1 = (org.snmp4j.PDUv1) p;
            TrapPDU trap = new TrapPDU();
            trap.setEnterprise(new OID(v1.getEnterprise().getValue()));
            trap.setAgentAddress(new IpAddress(v1.getAgentAddress().getInetAddress()));
            trap.setGenericTrapType(new Integer32(v1.getGenericTrap()));
            trap.setSpecificTrapType(new Integer32(v1.getSpecificTrap()));
            trap.setTimestamp(new TimeTicks(v1.getTimestamp()));
            result = trap;
        } else {
            result = new PDU();
            result.errorStatus = p.getErrorStatus();
            result.errorIndex = p.getErrorIndex();
        }
        result.type = p.getType();
        result.requestId = p.getRequestID().getValue();
        for (org.snmp4j.smi.VariableBinding vb : p.getVariableBindings()) {
            result.bindings.add(VariableBinding.fromSnmp4j(vb));
        }
        if (p instanceof org.snmp4j.ScopedPDU && ((org.snmp4j.ScopedPDU) p).getContextEngineID() != null) {
            result.contextEngineID = ((org.snmp4j.ScopedPDU) p).getContextEngineID().getValue();
        }
        result.peerAddress = peer;
        return result;
    }

    public String toString() {
        return "PDU[" + org.snmp4j.PDU.getTypeString(type) + " id=" + requestId + " " + toStringErrorStatus()
            + " " + bindings + "]";
    }
}
