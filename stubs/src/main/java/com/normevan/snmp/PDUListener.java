/*
 * Stand-in for com.normevan.snmp.PDUListener of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * Receives the answer (or the timeout) of an asynchronous request.
 */
public interface PDUListener {

    void onPDU(PDUEvent event);
}
