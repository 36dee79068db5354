/*
 * Stand-in for com.normevan.snmp.VariableBinding of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * An OID and its value. A binding without a value carries Null. Equality is identity.
 */
public class VariableBinding implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private OID oid = new OID("");
    private Variable variable = new Null();

    public VariableBinding() {
    }

    VariableBinding(OID oid, Variable variable) {
        this.oid = oid;
        this.variable = variable;
    }

    public OID getOid() {
        return oid;
    }

    public void setOid(OID oid) {
        this.oid = oid;
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable == null ? new Null() : variable;
    }

    /**
     * @return the syntax of the value, see Variable.getSyntax()
     */
    public int getSyntax() {
        return variable.getSyntax();
    }

    /**
     * A new binding holding the same OID and value objects.
     */
    public Object clone() {
        return new VariableBinding(oid, variable);
    }

    org.snmp4j.smi.VariableBinding toSnmp4j(boolean withValue) {
        org.snmp4j.smi.OID o = new org.snmp4j.smi.OID(oid.getValue());
        return withValue ? new org.snmp4j.smi.VariableBinding(o, variable.toSnmp4j())
                         : new org.snmp4j.smi.VariableBinding(o);
    }

    static VariableBinding fromSnmp4j(org.snmp4j.smi.VariableBinding vb) {
        return new VariableBinding(new OID(vb.getOid().getValue()), Variable.fromSnmp4j(vb.getVariable()));
    }

    public String toString() {
        return oid + " = " + variable;
    }
}
