/*
 * Supplies the device-specific settings to the base VLAN root: Description as the VLAN name
 * attribute, and the GUI constraint bean names for VLAN and VLANPort.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.mgt.MBeanInfo;

public class VLANRoot extends no.dravivio.im.tech.bridge.VLANRoot {

	public VLANRoot(MBeanInfo info) {
		super(info);
	}
	
	public String getVLANNameAlias(){
	  
    return "Description";	  
	}
	
	public String getVLANConstraintBean(){
	  return "no.dravivio.im.AXXEDGE.bridge.VLAN.GUI";
	}
	
	public String getVLANPortConstraintBean(){
	  return "no.dravivio.im.AXXEDGE.bridge.VLANPort.GUI";
	}
	
}
