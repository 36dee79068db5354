package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

/**
 * Management interface of an AuxPort.
 * Provides access to the administrative state, operational state and time slot of the port.
 *
 * @see no.dravivio.mgt.Mo
 */
public interface AuxPortMBean extends Mo {
	
	/**
	 * Returns an AxxEnum containing the AuxPort administrative state.
	 * 
	 * @return the administrative state
	 */
	AxxEnum getAdminStatus();
	
	/**
	 * Sets an AxxEnum containing the new desired state of the AuxPort administrative state.
	 * 
	 * @param administrativeState - the desired administrative state
	 */
	void setAdminStatus(AxxEnum administrativeState);
	
	/**
	 * Returns the AuxPort operational state.
	 * 
	 * @return value representing the operational state
	 */
	AxxEnum getOperStatus();
	
	/**
	 * Gets the auxport timeslot
	 * 
	 * @return the auxport timeslot
	 */
	TableRef getAuxPortTimeSlot();
	
}
