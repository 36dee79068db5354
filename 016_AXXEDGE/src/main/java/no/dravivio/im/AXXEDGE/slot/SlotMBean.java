package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;

/**
 * Management interface of a slot. SlotNumber, InstalledModule, InstallState, ServiceState,
 * PhysicalInventory and ModuleInterface have getters only, so they are read-only here.
 * Description, AlarmReporting, ExpectedModule and ShutdownRestart can also be set. The
 * ExpectedModule value decides which child instances SlotPortRelationLoader relates to the slot.
 */
public interface SlotMBean extends Mo {

	/** Gets the description attribute of the SlotMBean object */
	String getDescription();

	/**
	 *  Sets the description attribute of the SlotMBean object
	 *
	 * @param  value
	 */
	void setDescription(String value);

	

	/** Gets the alarmReporting attribute of the SlotMBean object */
	AxxEnum getAlarmReporting();

	/**
	 *  Sets the alarmReporting attribute of the SlotMBean object
	 *
	 * @param  value
	 */
	void setAlarmReporting(AxxEnum value);

	

	/** Gets the slotNumber attribute of the SlotMBean object */
	Integer getSlotNumber();
    

	/** Gets the expectedModule attribute of the SlotMBean object */
	AxxEnum getExpectedModule();

	/**
	 *  Sets the expectedModule attribute of the SlotMBean object
	 *
	 * @param  value
	 */
	void setExpectedModule(AxxEnum value);

	

	/** Gets the installedModule attribute of the SlotMBean object */
	AxxEnum getInstalledModule();

	

	/** Gets the installState attribute of the SlotMBean object */
	AxxEnum getInstallState();

	
	/** Gets the serviceState attribute of the SlotMBean object */
	AxxEnum getServiceState();

	
	/** Gets the shutdownRestart attribute of the SlotMBean object */
	AxxEnum getShutdownRestart();

	/**
	 *  Sets the shutdownRestart attribute of the SlotMBean object
	 *
	 * @param  value
	 */
	void setShutdownRestart(AxxEnum value);

	/** Performs the slot shutDown action */
	public void shutDown();


	/** Gets the physicalInventory attribute of the SlotMBean object */
	AttRef getPhysicalInventory();

	

	/** Gets the moduleInterface attribute of the SlotMBean object */
	String getModuleInterface();

	

}
