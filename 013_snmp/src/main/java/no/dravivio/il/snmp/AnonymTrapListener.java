package no.dravivio.il.snmp;

import java.util.List;

/**
 * Interface for listener for a Anonymous Naked trap objects
 */
public interface AnonymTrapListener extends AbstractTrapListener {
	/**
	 * Handles a native trap.
	 */
	void trapReceived(AnonymTrap trap);
	/**
	 * Handles a array of not associated traps.
	 */
	void trapsReceived(List traps);
}
