package no.dravivio.im.AXXEDGE.device;

import java.util.Iterator;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * Loader for the Device and its power modules.
 */
public class DeviceSynchLoader extends Loader {
	private static Category cat = Category.getInstance("im.AXXEDGE.device.DeviceSynchLoader");
	// Classes
	private final String DEVICE_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";
	private final String DEVICE_POWER  = "no.dravivio.im.AXXEDGE.device.Power";
	private final String OID_DEVICE    = "device";
	private final String OID_PWR1      = "power:1";
	private final String OID_PWR2      = "power:2";
	/**
	 * These are the module type codes compared with the beans' ModuleType and returned by
	 * getConfigFromMib.
	 */
	private final int    PWR_NONE        = 1; // No power module
	private final int    PWR_V48DC       = 2;
	private final int    PWR_V230AC      = 3;
	/**
	 * These substrings are searched for in the inventory part numbers when the module type
	 * attributes cannot be read.
	 */
	private final String PWR_V48DC_PNR   = "-06";
	private final String PWR_V230AC_PNR  = "-25";
	private final String FEATURE_AXXEDGE_1_1 = "axxedge_1_1";

	/**
	 * Position i here matches position i in the config arrays: 0 is power:1 and 1 is power:2.
	 */
	private String[] pwrOidValues = {OID_PWR1, OID_PWR2};

	private static final String ATTR_MODULETYPE = "ModuleType";
	private static final String ATTR_PWR1    = "PowerModule1";
	private static final String ATTR_PWR2    = "PowerModule2";
	private static final String ATTR_PWRINV1 = "PowerInventory1";
	private static final String ATTR_PWRINV2 = "PowerInventory2";
	

/**
 * Constructor for DeviceSynchLoader.
 * Registers the patterns for the device and its power modules.
 */
public DeviceSynchLoader() {
	super();
	init();
}

public void init() {
  registerPattern(DEVICE_DEVICE);
  registerPattern(DEVICE_POWER);
  registerPattern(DEVICE_DEVICE, null);
  registerPattern(DEVICE_DEVICE, DEVICE_POWER); 
}

/**
 * This is synchronized so that the compare, create and reload steps for the power beans never
 * interleave.
 */
public synchronized MOIDList queryMBeans(QueryPath query) {
	MOID deviceMoid = null;
	MOIDList pwrModules;
	int[] curModules;
	
	// Only the first path element is used to find the device.
	MOID queryMoid = query.getQueryPathElements()[0].getElementMOID();

  // Check class
  if ( queryMoid.getClassname().equals(DEVICE_DEVICE) ) {
		deviceMoid = queryMoid;
		
  } else {		
		// Loader might not be using the right query path...
  	MOID findDevice = new MOID(DEVICE_DEVICE, null, queryMoid.getResourceId());
  	MOIDList deviceList = resource.getContainerDB().find(findDevice, (QueryExp)null);
  	
  	if ( deviceList.size() > 0 && 
  			 deviceList.getMOID(0).getClassname().equals(DEVICE_DEVICE))
  	    deviceMoid = deviceList.getMOID(0);
  }
	
	// Without a device no update is done, but the subtree is still returned.
	if ( deviceMoid != null) {

  	try {
			// Update power modules and inventory strings
  		pwrModules = getPowerModules(deviceMoid);
  		curModules = getConfigFromMib(deviceMoid);
  		reloadPowerModules(deviceMoid, pwrModules, curModules);
  	} catch (EquipmentCommunicationException ece) {  // Ignore
  	} catch (Exception ex) { // Notice unexpected exceptions
  		cat.warn("queryMBeans", ex);
  	} // catch - try
	} // null
	// Return subtree
	return getSubtree(new MOID(DEVICE_DEVICE, OID_DEVICE, resource.getRID()));
}

/**
 * Updates the vector with power modules according to the
 * status retrieved from the SNMP resource.
 */
private void reloadPowerModules(MOID deviceMiod, MOIDList beans, int[] cfg) {
	// More than two related modules are all deleted and the list is treated as empty, so the loop
	// below recreates each slot.
	if (beans.size() > 2) {				
			// Delete power modules, using iterator and API
			Iterator iter = beans.iterator();
			MOID item;
			while (iter.hasNext()) {
				item = (MOID)iter.next();
				resource.getContainerDB().delete(item);
			} // while
			
			// Empty vector of power modules
			beans = new MOIDList();
	}

	// Check each bean
	int[] beanCfg = {-1, -1};
	MOID[] beanItems = {null, null};
	Iterator iter = beans.iterator();
	while (iter.hasNext()) {
		MOID item = (MOID)iter.next();
		Mo bean = resource.getContainerDB().getMBean(item);
		String oidValue = item.getObjectId().getId();
		if (oidValue.equals(OID_PWR1)) {
			// A bean without ModuleType throws here. queryMBeans logs that and abandons the rest
			// of the update.
			AxxEnum axx = (AxxEnum)((DefaultDynamicMBean)bean).getAttribute(ATTR_MODULETYPE);
			beanCfg[0] = axx.value();
			beanItems[0] = item;
		}
		if (oidValue.equals(OID_PWR2)) {
			AxxEnum axx = (AxxEnum)((DefaultDynamicMBean)bean).getAttribute(ATTR_MODULETYPE);
			beanCfg[1] = axx.value();
			beanItems[1] = item;
		}
	} // while

	// Update vector
	for (int i=0; i<beanCfg.length; i++) {		
		// Only slots whose stored type differs from the device are touched. For example, beanCfg
		// {2,-1} against cfg {2,1} creates and reloads power:2 only.
		if ( beanCfg[i] != cfg[i]) {
			if (beanItems[i] == null) {
				// Bean not found
				MOID pwr = createPowerModule(deviceMiod, pwrOidValues[i]);
				beanItems[i] = pwr;
			} // if
			
			// Any failure of the forced reload, including the server lookup, is ignored.
			try {
				// Forced reload of power module, through manager server
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer server = (ManagementServer) locator.lookup("ManagementServer", true); 
        server.getAttribute(beanItems[i], "PowerModule");

			} catch (Exception ex) {
			} // try

		} // if
	} // for
}

/**
 * Retrieves/creates the power module bean with the given OID. If the
 * module already exists its MOID is looked up, otherwise it is created.
 * In both cases the module is related to the device.
 * 
 * @return the MOID for the power module
 */
private MOID createPowerModule(MOID device, String pwrOid) {
	MOID pwr = null;
	try {
		pwr = new MOID(DEVICE_POWER, pwrOid, device.getResourceId());
		// Create the module
		try {
			// Notice: the contact of DB is unregular, as there are no
			// find operations done previously. If the module exists
			// get the old moid.
			pwr = resource.getContainerDB().create(pwr).getId();
		} catch (InstanceAlreadyExistsException aee) {
			// Try to find
			MOIDList m = resource.getContainerDB().find(pwr, (QueryExp)null);
			if ( m.size() > 0) pwr = m.getMOID(0);
		} // try
		// Relate the module
		addRelation(device, pwr);
	} catch (InvalidRelationIdException ex) {
		// InvalidRelationIdException is treated as minor and logged at debug only.
		cat.debug("createPowerModule", ex);
	} catch (Exception ex) {
		cat.error("createPowerModule", ex);
	}	

	// The constructed MOID is returned even if create or relate failed. It is null only if
	// building it threw.
	return pwr;
}

/**
 * Retrieves the list of power modules used.
 * @see queryMBeans
 */
private MOIDList getPowerModules(MOID device) {
	// A missing relation gives an empty list, which makes both slots be created as needed.
	MOIDList holder = new MOIDList();

	// Get power modules
	MOID pwr = new MOID(DEVICE_POWER, null, device.getResourceId());	
	QueryPath query = new QueryPath(device, pwr);
	try {
		RelationResult[] results = resource.getRelationDB().queryMBeans(query);
		if (results != null && results.length > 0) {
			for (int i=0; i<results.length; i++)
				holder.add(results[i].getMOID());
		}
	} catch (RelationNotFoundException rnfEx) {
		cat.error("Error when trying to load MOIDs!", rnfEx);
	} // try

	return holder;
}

/**
 * Retrieves the power module configuration of the device from
 * the resource, either as module types or from the part numbers.
 * @see queryMBeans
 */
private int[] getConfigFromMib(MOID device) {
	Integer pwr1 = null, pwr2 = null;

		try {
			// First, try to retrieve power modules
			if (resource.getFeatures(false).isEnabled(FEATURE_AXXEDGE_1_1)) {
				pwr1 = (Integer)resource.getAttribute(device, ATTR_PWR1, true);
				pwr2 = (Integer)resource.getAttribute(device, ATTR_PWR2, true);
			}
		} catch (RemoteException re) {
		}

		// Second, try to retrieve power module part numbers
		if (pwr1 == null && pwr2 == null) {
			// A null part number throws here, and the exception reaches queryMBeans. "-06" is
			// checked first, so a string holding both suffixes maps to PWR_V48DC.
			String pwr1Pnr = (String)resource.getAttribute(device, ATTR_PWRINV1, true);
			String pwr2Pnr = (String)resource.getAttribute(device, ATTR_PWRINV2, true);
			if (pwr1Pnr.indexOf(PWR_V48DC_PNR) != -1) pwr1 = new Integer(PWR_V48DC);
			else if (pwr1Pnr.indexOf(PWR_V230AC_PNR) != -1) pwr1 = new Integer(PWR_V230AC);
			if (pwr2Pnr.indexOf(PWR_V48DC_PNR) != -1) pwr2 = new Integer(PWR_V48DC);
			else if (pwr2Pnr.indexOf(PWR_V230AC_PNR) != -1) pwr2 = new Integer(PWR_V230AC);
		} // if - second
	
	// Return value
	int[] retval = new int[2];
	// An unknown slot becomes PWR_NONE. For example {null, 3} gives {1, 3}.
	retval[0] = (pwr1 != null? pwr1.intValue() : PWR_NONE);
	retval[1] = (pwr2 != null? pwr2.intValue() : PWR_NONE);
	return retval;
}

} // DeviceSynchLoader
