package no.dravivio.common;

import java.util.Iterator;

/**
 * Debug objects that implement this interface expose debug information
 * and accept debug commands.
 */
public interface IDebug {

	/**
	 * Gets debug information in a more or less human readable format to be
	 * printed to screen.
	 * 
	 * @return debug information
	 */
	public Iterator getDebugInfo();

	/**
	 * Executes a debug command
	 * 
	 * @param command
	 */
	public void debug(DebugCommand command);
}
