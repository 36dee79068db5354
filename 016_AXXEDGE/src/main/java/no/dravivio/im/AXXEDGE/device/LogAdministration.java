/*
 * Exposes clear actions for the alarm history and several PM data sets as enum attributes that can
 * be set but always read back as 0. Each getter returns value 0 of the shared ClearPMData enum,
 * and each setter hands the attribute name to performClear. performClear writes to the resource
 * only when the enum value is 1, so any other value is dropped silently.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class LogAdministration extends DefaultDynamicMBean {

	/**
	 * Attribute names are passed unchanged to the resource as the target of the clear write.
	 */
	private static final String ATT_CLEARG826PMDATA     = "ClearG826PMData";
	private static final String ATT_CLEARALARMHISTORY   = "ClearAlarmHistory";
	private static final String ATT_CLEARMSPPMDATA      = "ClearMSPPMData";
	private static final String ATT_CLEARSNCPPMDATA     = "ClearSNCPPMData";
	private static final String ATT_CLEARGFPPMDATA      = "ClearGFPPMData";
    private static final String ATT_CLEARMAPPERPMDATA   = "ClearMAPPERPMData";
    
	/**
	 * Enum type id shared by every getter's return value.
	 */
	private static final String ENUM_CLEAR = "no.dravivio.im.AXXEDGE.device.LogAdministration:ClearPMData";


	public LogAdministration(MBeanInfo info) {
		super(info);
	}
	
	/**
	 * A new enum with value 0 is built on each call, so a clear attribute reads as idle whatever
	 * was set before.
	 */
	public AxxEnum getClearAlarmHistory() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}
	
	public void setClearAlarmHistory(AxxEnum val) {
		performClear(ATT_CLEARALARMHISTORY, val);	
	}
	
	public AxxEnum getClearG826PMData() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}
	
	public void setClearG826PMData(AxxEnum val) {
		performClear(ATT_CLEARG826PMDATA, val);	
	}
	
	public AxxEnum getClearMSPPMData() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}
	
	public void setClearMSPPMData(AxxEnum val) {
		performClear(ATT_CLEARMSPPMDATA, val);	
	}

	public AxxEnum getClearSNCPPMData() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}
	
	public void setClearSNCPPMData(AxxEnum val) {
		performClear(ATT_CLEARSNCPPMDATA, val);	
	}

	public AxxEnum getClearGFPPMData() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}

	public void setClearGFPPMData(AxxEnum val) {
		performClear(ATT_CLEARGFPPMDATA, val);
	}
	
	public AxxEnum getClearMAPPERPMData() {
		return new AxxEnum(0, ENUM_CLEAR); // always 0
	}

	public void setClearMAPPERPMData(AxxEnum val) {
		performClear(ATT_CLEARMAPPERPMDATA, val);
	}
	

	/**
	 * val must not be null, since value() is called on it; for example val 1 writes Integer 1 to
	 * the named attribute on this moid, while 0 or 2 writes nothing.
	 */
	private void performClear(String attribute, AxxEnum val) {
        if (val.value() == 1) { // GO
			// The resource receives a plain Integer, not the AxxEnum; here the value is always 1.
			Integer ival = new Integer(val.value());
			resource.setAttribute(moid, attribute, ival);
		}
	}


}
