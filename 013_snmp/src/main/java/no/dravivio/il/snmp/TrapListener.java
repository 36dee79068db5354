/*
 * Receives single traps, batches of traps, and connection-management changes.
 */
package no.dravivio.il.snmp;

import java.util.EventListener;
import java.util.List;

public interface TrapListener extends EventListener, AbstractTrapListener {
	void trapReceived(TrapEvent e);

	void trapsReceived(List traps);

	void connectionMgtChange(ConnectionMgtEvent e);
}
