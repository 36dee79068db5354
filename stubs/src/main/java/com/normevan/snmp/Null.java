/*
 * Stand-in for com.normevan.snmp.Null of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * The NULL value of a request binding, also used for the SNMPv2 exceptions noSuchObject (128),
 * noSuchInstance (129) and endOfMibView (130) in a response, which keep their own syntax.
 */
public class Null extends Variable {

    private static final long serialVersionUID = 1L;

    private final int syntax;

    public Null() {
        this(5);
    }

    Null(int syntax) {
        this.syntax = syntax;
    }

    public int getSyntax() {
        return syntax;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return syntax == 5 ? new org.snmp4j.smi.Null() : new org.snmp4j.smi.Null(syntax);
    }

    public String toString() {
        switch (syntax) {
            case 128:
                return "noSuchObject";
            case 129:
                return "noSuchInstance";
            case 130:
                return "endOfMibView";
            default:
                return "Null";
        }
    }
}
