/*
 * Stand-in for com.normevan.snmp.TrapListener of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * Receives the traps of a port enabled with Session.enableTrapReception.
 */
public interface TrapListener {

    void onTrap(TrapEvent event);
}
