/*
 * Read-only view of one session: user, address, traps flag, timer.
 */
package no.dravivio.il.uma;

import no.dravivio.mgt.Mo;

public interface UmaSessionMBean extends Mo {
	String getUsername();
	String getIpAddress();
	Boolean getTrapsEnabled();
	String getTimer();
}
