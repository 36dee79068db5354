/*
 * Stand-in for com.normevan.snmp.PDUEvent of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

/**
 * The outcome of an asynchronous request.
 */
public class PDUEvent {

    private final PDU request;
    private final PDU response;
    private final Object handle;

    PDUEvent(PDU request, PDU response, Object handle) {
        this.request = request;
        this.response = response;
        this.handle = handle;
    }

    /** The PDU passed to the request. */
    public PDU getRequest() {
        return request;
    }

    /** The answer, or null when the request timed out. */
    public PDU getResponse() {
        return response;
    }

    /** The handle passed to the request. */
    public Object getNotificationHandle() {
        return handle;
    }
}
