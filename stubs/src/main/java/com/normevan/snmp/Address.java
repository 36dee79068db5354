/*
 * Stand-in for com.normevan.snmp.Address of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import java.io.Serializable;

/**
 * A transport address of an SNMP entity.
 */
public interface Address extends Serializable {
}
