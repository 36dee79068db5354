/*
 * Stand-in for com.normevan.snmp.Variable of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * Base type of every SNMP value carried in a VariableBinding.
 */
public abstract class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the BER tag of the value (2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress,
     *         65 Counter32, 66 Gauge32, 67 TimeTicks, 68 Opaque, 70 Counter64, 71 UInteger32, 5 NULL)
     */
    public abstract int getSyntax();

    /** The same value as an SNMP4J variable. */
    abstract org.snmp4j.smi.Variable toSnmp4j();

    /**
     * Wraps a value decoded by SNMP4J.
     */
    static Variable fromSnmp4j(org.snmp4j.smi.Variable v) {
        if (v == null) {
            return new Null();
        }
        switch (v.getSyntax()) {
            case 2:
                return new Integer32(v.toInt());
            case 4:
                return new OctetString(((org.snmp4j.smi.OctetString) v).getValue());
            case 6:
                return new OID(((org.snmp4j.smi.OID) v).getValue());
            case 64:
                return new IpAddress(((org.snmp4j.smi.IpAddress) v).getInetAddress());
            case 65:
                return new Counter(v.toLong());
            case 66:
                return new Gauge(v.toLong());
            case 67:
                return new TimeTicks(v.toLong());
            case 68:
                return new Opaque(((org.snmp4j.smi.OctetString) v).getValue());
            case 70:
                return new Counter64(v.toLong());
            default:
                // NULL and the SNMPv2 exceptions noSuchObject, noSuchInstance, endOfMibView
                return new Null(v.getSyntax());
        }
    }
}
