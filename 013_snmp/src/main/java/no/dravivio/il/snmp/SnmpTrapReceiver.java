/*
 * Adds and removes trap listeners, plain or anonymous, by trap type and OID, and shuts down.
 */
package no.dravivio.il.snmp;

public interface SnmpTrapReceiver {
	void removeTrapListener(String type, TrapListener tl);

	void addTrapListener(String type, String filterOid, TrapListener tl);

	void addAnonymTrapListener(String type, String oid, AnonymTrapListener atl);

	void removeAnonymTrapListener(String type, AnonymTrapListener atl);

	void shutdown();
}
