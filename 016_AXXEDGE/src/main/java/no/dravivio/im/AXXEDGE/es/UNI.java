/*
 * Presents a UNI managed object as a dynamic MBean and translates between the values stored on the
 * resource and the values shown to management clients. Every read goes through getAttributes. It
 * always fetches TargetRateLimitation as well, and uses that value to decide whether the
 * bandwidth-profile or the CoS attributes are shown. Hidden attributes are replaced with
 * placeholders, three indicator attributes are folded into one MultiplexingBundling value, and
 * rate counters are wrapped as InformationRate. getMBeanInfo reads the same target value,
 * refreshed at most once a second, to raise attribute access levels, and setAttributes clears that
 * cache when the target is written. The default port priority lives on a separate per-port index
 * and is shifted by one between the stored zero-based value and the one-based enum, with a mirror
 * attribute kept in step.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

public class UNI extends DefaultDynamicMBean {

	/**
	 * Attribute names this bean reads, rewrites or hides; getMBeanInfo looks several of them up by
	 * name in the MBeanInfo.
	 */
	private static final String ATTS_TARGET_RL = "TargetRateLimitation";
	private static final String ATTS_COS_TYPE = "CosType";
	private static final String ATTS_INGRESS_BWP = "IngressUniBandwidthProfile";
	private static final String ATTS_EGRESS_BWP = "EgressUniBandwidthProfile";
	private static final String ATTS_INGRESS_BWP_LINK = "IngressBWPLink";
	private static final String ATTS_EGRESS_BWP_LINK = "EgressBWPLink";
	private static final String ATTS_INGRESS_PM_LINK = "IngressEsPm";
	private static final String ATTS_EGRESS_PM_LINK = "EgressEsPm";
	private static final String ATTS_COS_PROFILE = "UniCosProfile";
	private static final String ATTS_PTC_PROFILE = "PriorityToColourMapping";
	private static final String ATTS_INGRESS_COS_BWPS = "IngressCosBWPs";
	private static final String ATTS_EGRESS_COS_BWPS = "EgressCosBWPs";
	private static final String ATTS_INGRESS_CTP = "IngressColourToPriorityMapping";
	private static final String ATTS_EGRESS_CTP = "EgressColourToPriorityMapping";
	private static final String ATTS_MB = "MultiplexingBundling";
	private static final String ATTS_SERVICE_MULTIPLEX = "ServiceMultiplexingIndicator";
	private static final String ATTS_BUNDLING = "BundlingIndicator";
	private static final String ATTS_ALL_TO_ONE = "AllToOneIndicator";
	private static final  String ATTS_USED_IN_CIR = "CurrentTotalIngressCir";
	private static final  String ATTS_USED_IN_EIR = "CurrentTotalIngressEir";
	private static final  String ATTS_USED_EG_CIR = "CurrentTotalEgressCir";
	private static final  String ATTS_USED_EG_EIR = "CurrentTotalEgressEir";

	/**
	 * Names that ensurePresent adds to every getAttributes request, so the target value is always
	 * there to decide what is shown.
	 */
	private String[] mandatoryAtts = {
		ATTS_TARGET_RL
	};
	
	//Information rate attributes that should be converted to InformationRate values
	private String[] irAtts = {
		ATTS_USED_IN_CIR, ATTS_USED_IN_EIR, ATTS_USED_EG_CIR, ATTS_USED_EG_EIR
	};
	
	public UNI(MBeanInfo info) {
		super(info);
	}
	
	
	public void setUniName(String val) {		
		defaultSetObject("UniName", val);
	}
	
	/**
	 * Builds the port index as "slot.port" from the resource values, e.g. slot 2 and port 5 give
	 * "2.5", resolved in the UNI_ALL_LANX_PORTS enum.
	 */
	public AxxMOIDEnum getLANXPort() {
		
		Integer s = (Integer)resourceGetAttribute(moid,"Slot");
		Integer p = (Integer)resourceGetAttribute(moid,"Port");
		String idx = s + "." + p;
		
		return new AxxMOIDEnum(idx,"UNI_ALL_LANX_PORTS",getContainerId());
	}
	
	public AxxEnum getDefaultPortPriority() {
		
		
		// Slot and port are taken from the first and second index of this object's MOID.
		int s = MOIDUtil.parseIntIndexAt(moid, 1);
		int p = MOIDUtil.parseIntIndexAt(moid, 2);
		
		// Flattens slot and port into one per-port index with 16 ports per slot, e.g. slot 2 and
		// port 3 give 16 + 3 = 19.
		int idx = (s - 1) * 16 + p;
		
		// Addresses the per-port priority row through a MOID with the same class and resource but
		// object id "dummy:" plus the flat index.
		MOID ghost = new MOID(moid.getClassname(),"dummy:" + idx,moid.getResourceId());
		Integer val = (Integer)resourceGetAttribute(ghost, "DefaultPortPriority");
		
		
		/*
		 * 
		 * The IEEE enum start's with 1, the snmp
		 * with 0. So keep the value they should be aligned..
		 * There is a duplicate attribute on the UNI mo to hold the value..
		 * 
		 */
		
		try {		
			
			Integer check = new Integer(val.intValue() + 1);
			
			// The mirror is written only when it differs from the shifted value, so a plain read
			// causes no write when both already agree.
			Integer mir = (Integer)resourceGetAttribute(moid, "IeeePriorityMirror");
			
			if(! check.equals(mir)) {
				resourceSetAttribute(moid, "IeeePriorityMirror", check);
			}
		
		}catch(Exception ex) {
			// A failure while syncing the mirror is only printed; the method still goes on to
			// build and return the priority.
			ex.printStackTrace();
		}
		
		// Stored value 0 is returned as IEEE_PRIORITY 1, value 7 as 8.
		return new AxxEnum(val.intValue() + 1,"IEEE_PRIORITY",getContainerId());
		
	}

	public void setDefaultPortPriority(AxxEnum val) {
				
		
		int s = MOIDUtil.parseIntIndexAt(moid, 1);
		int p = MOIDUtil.parseIntIndexAt(moid, 2);
		
		int idx = (s - 1) * 16 + p;
		
		MOID ghost = new MOID(moid.getClassname(),"dummy:" + idx,moid.getResourceId());
		// Reverse of the getter's shift: enum value 1 is stored as 0.
		Integer adjusted = new Integer(val.value() - 1);

		resourceSetAttribute(ghost, "DefaultPortPriority", adjusted);
		
		// Called only for its side effect of bringing IeeePriorityMirror in line with the value
		// just written; the result is discarded.
		getDefaultPortPriority();
	}
	
	public void setClearCounters(AxxEnum val) {
		//Always assume success!
		
		try {
			
			// Finds the EthernetServicesHandler on the same resource (null object id) and hands
			// it, this MO and the management server to ClearPMUtil; the passed value is not read.
			MOID lookup = new MOID(
					"no.dravivio.im.AXXEDGE.es.EthernetServicesHandler",
					null,
					moid.getResourceId()
					);
			MOID rc = IMLookup.queryOne(lookup);
			
			ClearPMUtil.doClearCounters(
					context.getManagementServer(),
					this.resource,
					rc,
					this.moid
					);			
			
		}catch(Exception ex) {
			// Any failure in the lookup or the clear is printed and not thrown, so the caller sees
			// success.
			ex.printStackTrace();
		}
		
		
	}
	

	/**
	 * The profile setters store nothing here; each passes the chosen value and its attribute name
	 * to ProfilePointHelper.
	 */
	public void setPriorityToColourMapping(AxxStringEnum value) {
		
		ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_PTC_PROFILE);
		
	}

	public void setUniCosProfile(AxxStringEnum value) {
		ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_COS_PROFILE);
	}
	
	
	/**
	 * The two bandwidth profiles go through bandwidthProfileSwitch rather than profileSwitch.
	 */
	public void setIngressUniBandwidthProfile(AxxStringEnum value) {
		ProfilePointHelper.bandwidthProfileSwitch(resource, moid, value, ATTS_INGRESS_BWP);
	}
	
	public void setEgressUniBandwidthProfile(AxxStringEnum value) {
		ProfilePointHelper.bandwidthProfileSwitch(resource, moid, value, ATTS_EGRESS_BWP);
	}

	public void setIngressColourToPriorityMapping(AxxStringEnum value) {
		ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_INGRESS_CTP);
	}
	
	public void setEgressColourToPriorityMapping(AxxStringEnum value) {
		ProfilePointHelper.profileSwitch(resource, moid, value, ATTS_EGRESS_CTP);
	}
	
	/**
	 * Turns a raw profile index into a string enum for display: hidden attributes get "SNAEnum",
	 * and shown ones start at "0" and keep that unless the stored value is a positive Integer.
	 */
	protected Attribute createEnumerator(
        	String attName, 
        	String enumName,
        	Attribute att,        			
        	boolean showEnum
        		) {
		
		if(! showEnum) return new Attribute(attName,new AxxStringEnum("SNAEnum"));
		
		AxxStringEnum rcVal = new AxxStringEnum("0", enumName, getContainerId());
		Object attVal = att.getValue();
						
		if(attVal instanceof Integer) {
						
			Integer pIdx = (Integer)attVal;						
			if(pIdx.intValue() > 0) {
				
				// For bandwidth profiles, indices of 250 and above are shown as "zzzz"; e.g. 3
				// gives "3" and 251 gives "zzzz".
				if(attName.endsWith("BandwidthProfile")) {
					String val = (attVal + "");					
					if(pIdx.intValue() >= 250) {
						val = "zzzz";
					}
					
					rcVal.setValue(val);
				}				
				else if(attName.endsWith("CosProfile")) {
					String val = (attVal + "");						
					rcVal.setValue(val);
				}
				else if(attName.endsWith("ColourToPriorityMapping")) {
					String val = (attVal + "");							
					rcVal.setValue(val);
				}
				else if(attName.endsWith("PriorityToColourMapping")) {
					String val = (attVal + "");							
					rcVal.setValue(val);
				}
							
			}						
		}

		return new Attribute(attName,rcVal);
	}
	
	/**
	 * Cache for TargetRateLimitation in getMBeanInfo: the time of the last read in milliseconds
	 * and the value found; a last-read time of 0 forces the next call to read again.
	 */
	private long info_rl_target_last_read = 0;
	private int info_rl_target = 1;
	
	/**
	 * Values of the combined UNI_BUNDLING enum; getMBeanInfo also compares the target value
	 * against 3 and 4 from this set.
	 */
	private static final int EV_UNIB__NO_SERVMULT_ONE_TO_ONE = 0;
	private static final int EV_UNIB__NO_SERVMULT_BUNLDING = 1;
	private static final int EV_UNIB__NO_SERVMULT_ALL_TO_ONE = 2;
	private static final int EV_UNIB__SERVMULT_ONE_TO_ONE = 3;
	private static final int EV_UNIB__SERVMULT_BUNLDING = 4;		
	
	/**
	 * Values of each enabled/disabled indicator; getMBeanInfo also compares the target value
	 * against them.
	 */
	private static final int EV__ENABLED = 1;
	private static final int EV__DISABLED = 2;
	        	
	public MBeanInfo getMBeanInfo() {
		
		// Access changes are made on a clone of the base info, not on the object returned by
		// super.
		MBeanInfo info = (MBeanInfo)super.getMBeanInfo().clone();
		int rl_target = info_rl_target;
		
		// The resource is read again only after more than 1000 ms; a null read keeps the previous
		// cached value.
		if(info_rl_target_last_read + 1000 < System.currentTimeMillis()) {
			
			Integer new_rl_target = (Integer)resourceGetAttribute(moid, ATTS_TARGET_RL);
			info_rl_target = new_rl_target != null ? new_rl_target.intValue() : info_rl_target;			
			rl_target = info_rl_target;
			info_rl_target_last_read = System.currentTimeMillis();
		}
		
		// Target 3 or 4 gives access 1 to all six profile and CoS attributes, 1 gives it to the
		// CoS profile and type, 2 to the bandwidth and colour mappings; any other value leaves the
		// clone unchanged.
		if(
			rl_target == EV_UNIB__SERVMULT_ONE_TO_ONE ||
			rl_target == EV_UNIB__SERVMULT_BUNLDING
		) {
			info.getAttribute(ATTS_INGRESS_BWP).setAccess(1);
			info.getAttribute(ATTS_EGRESS_BWP).setAccess(1);
			info.getAttribute(ATTS_INGRESS_CTP).setAccess(1);
			info.getAttribute(ATTS_EGRESS_CTP).setAccess(1);
			info.getAttribute(ATTS_COS_PROFILE).setAccess(1);
			info.getAttribute(ATTS_COS_TYPE).setAccess(1);
		}
		else if(rl_target == EV__ENABLED) {
			info.getAttribute(ATTS_COS_PROFILE).setAccess(1);
			info.getAttribute(ATTS_COS_TYPE).setAccess(1);
		}
		else if(rl_target == EV__DISABLED) {
			info.getAttribute(ATTS_INGRESS_BWP).setAccess(1);
			info.getAttribute(ATTS_EGRESS_BWP).setAccess(1);
			info.getAttribute(ATTS_INGRESS_CTP).setAccess(1);
			info.getAttribute(ATTS_EGRESS_CTP).setAccess(1);
		}
		
		return info;
	}
	
	public Object getMultiplexingBundling() {
		
		int enumVal = 0;
	
		String[] attList = {ATTS_SERVICE_MULTIPLEX, ATTS_BUNDLING, ATTS_ALL_TO_ONE};
		
		// Attributes are read by position, so the order of attList must match the indices used
		// below.
		AttributeList atts =super.getAttributes(attList);
		
		AxxEnum smi = (AxxEnum)atts.getAttribute(0).getValue(); //Service mult.
		AxxEnum bi = (AxxEnum)atts.getAttribute(1).getValue();
		AxxEnum atoi = (AxxEnum)atts.getAttribute(2).getValue();
		
		// Checked in this order, service multiplexing plus bundling wins over each alone; e.g.
		// service multiplexing 2, bundling 2 and all-to-one 1 give 2 (no multiplexing,
		// all-to-one).
		if(
			((Integer) smi.getValue()).intValue() == EV__ENABLED &&
			((Integer) bi.getValue()).intValue() == EV__ENABLED 				
		) {
			enumVal = EV_UNIB__SERVMULT_BUNLDING;
		}
		else if (((Integer) smi.getValue()).intValue() == EV__ENABLED) {
			enumVal = EV_UNIB__SERVMULT_ONE_TO_ONE;
		}
		else if (((Integer) bi.getValue()).intValue() == EV__ENABLED) {			
			enumVal = EV_UNIB__NO_SERVMULT_BUNLDING;
		}
		else if (((Integer) atoi.getValue()).intValue() == EV__ENABLED) {
			enumVal = EV_UNIB__NO_SERVMULT_ALL_TO_ONE;
		}
		else {
			enumVal = EV_UNIB__NO_SERVMULT_ONE_TO_ONE;
		}
		
		// Returned wrapped as an Attribute, which getAttributes appends to its reply as it is.
		Attribute smibiato = new Attribute(ATTS_MB,new AxxEnum(enumVal,"UNI_BUNDLING",getContainerId()));
		
		return smibiato;
	}
	
	/**
	 * Inverse of getMultiplexingBundling: writes all three indicators in one resource call; e.g. 4
	 * sets service multiplexing 1, bundling 1 and all-to-one 2.
	 */
	public void setMultiplexingBundling(AxxEnum val) {
		
		AttributeList atts = new AttributeList();
				
		int selected = val.value();
		
		if(selected == EV_UNIB__NO_SERVMULT_ONE_TO_ONE) {
			
			atts.add(ATTS_SERVICE_MULTIPLEX,new Integer(EV__DISABLED));
			atts.add(ATTS_ALL_TO_ONE,new Integer(EV__DISABLED));
			atts.add(ATTS_BUNDLING,new Integer(EV__DISABLED));
			
		}
		else if(selected == EV_UNIB__NO_SERVMULT_BUNLDING) {
			
			atts.add(ATTS_SERVICE_MULTIPLEX,new Integer(EV__DISABLED));
			atts.add(ATTS_ALL_TO_ONE,new Integer(EV__DISABLED));
			atts.add(ATTS_BUNDLING,new Integer(EV__ENABLED));			
		}
		else if(selected == EV_UNIB__NO_SERVMULT_ALL_TO_ONE) {
			
			atts.add(ATTS_SERVICE_MULTIPLEX,new Integer(EV__DISABLED));
			atts.add(ATTS_BUNDLING,new Integer(EV__DISABLED));
			atts.add(ATTS_ALL_TO_ONE,new Integer(EV__ENABLED));
			
		}
		else if(selected == EV_UNIB__SERVMULT_ONE_TO_ONE) {
			
			atts.add(ATTS_SERVICE_MULTIPLEX,new Integer(EV__ENABLED));
			atts.add(ATTS_BUNDLING,new Integer(EV__DISABLED));
			atts.add(ATTS_ALL_TO_ONE,new Integer(EV__DISABLED));
			
		}
		else if(selected == EV_UNIB__SERVMULT_BUNLDING) {
			
			atts.add(ATTS_SERVICE_MULTIPLEX,new Integer(EV__ENABLED));
			atts.add(ATTS_BUNDLING,new Integer(EV__ENABLED));
			atts.add(ATTS_ALL_TO_ONE,new Integer(EV__DISABLED));
			
		}
		
		// A value outside 0 to 4 leaves the list empty, so nothing is written.
		if(atts.size() > 0) {
			// Written straight to the resource, so this bean's setAttributes handling does not run
			// for these three names.
			resource.setAttributes(moid,atts);
		}
		
	}
	
	
	public AxxEnum getClearCounters() {
		return new AxxEnum("CLEAR_COUNTERS",getContainerId());
	}
	
	public Object getAttribute(String attribute) throws AttributeOperationException {
		// Single reads go through getAttributes so they get the same hiding and conversion.
		AttributeList allAtts = getAttributes(new String[]{attribute});		
		return allAtts.getValue(attribute);
	}
	
	public AttributeList getAttributes(String[] attributes) {
		
		String[] getAtts = ensurePresent(attributes,mandatoryAtts);
		
		boolean showBWP;
		boolean showCOS;
		String smibiatoAtt = null;
		
		Vector av = new Vector();
		
		// MultiplexingBundling is computed rather than fetched, so it is dropped from the request.
		// The filtered array replaces the request only when that name was found. With an empty
		// request the loop is skipped and only the mandatory names go to the base class.
		if (attributes.length > 0) {
			for (int i = 0; i < getAtts.length; i++) {
				if (getAtts[i].equalsIgnoreCase(ATTS_MB))
					smibiatoAtt = ATTS_MB;	
				else 
					av.add(getAtts[i]);	
			}
			if (smibiatoAtt != null) {
				getAtts = new String[av.size()];
				av.copyInto(getAtts);
			}
		}
		
		
		AttributeList rc = super.getAttributes(getAtts);

		// Target 1 shows the bandwidth profiles, their links, the PM links and the
		// colour-to-priority mappings; 2 shows the CoS profile, the CoS bandwidth tables and
		// CosType; any other value hides both groups.
		AxxEnum bwpTarget = (AxxEnum)rc.getValue(ATTS_TARGET_RL);
		
		showBWP = bwpTarget.value() == 1;
		showCOS = bwpTarget.value() == 2;
		
		// Each profile attribute is removed and added back in enumerator form, which moves it to
		// the end of the list.
		if(rc.getAttribute(ATTS_INGRESS_BWP) != null) {			
			Attribute att = rc.removeAttribute(ATTS_INGRESS_BWP);			
			rc.add(createEnumerator(
					ATTS_INGRESS_BWP,
					"INGRESS_BANDWIDTH_PROFILE_INSTANCES", 
					att,
					showBWP
			));
		}
		
		if(rc.getAttribute(ATTS_EGRESS_BWP) != null) {
			Attribute att = rc.removeAttribute(ATTS_EGRESS_BWP);			
			rc.add(createEnumerator(
					ATTS_EGRESS_BWP,
					"BANDWIDTH_PROFILE_INSTANCES", 
					att,
					showBWP
			));
		}
		
		
		// Hidden links are replaced with an empty AttRef rather than dropped, so the reply still
		// carries every requested name.
		if (rc.getAttribute(ATTS_INGRESS_BWP_LINK) != null && !showBWP ) {
			rc.removeAttribute(ATTS_INGRESS_BWP_LINK);
			rc.add(ATTS_INGRESS_BWP_LINK,new AttRef());
		}
		
		if (rc.getAttribute(ATTS_EGRESS_BWP_LINK) != null && !showBWP) {
			rc.removeAttribute(ATTS_EGRESS_BWP_LINK);
			rc.add(ATTS_EGRESS_BWP_LINK,new AttRef());
		}
		
		if (rc.getAttribute(ATTS_INGRESS_PM_LINK) != null && !showBWP) {
			rc.removeAttribute(ATTS_INGRESS_PM_LINK);
			rc.add(ATTS_INGRESS_PM_LINK,new AttRef());
		}
		
		if (rc.getAttribute(ATTS_EGRESS_PM_LINK) != null && !showBWP) {
			rc.removeAttribute(ATTS_EGRESS_PM_LINK);
			rc.add(ATTS_EGRESS_PM_LINK,new AttRef());
		}
		
		if (smibiatoAtt != null)
			rc.add((Attribute)getMultiplexingBundling());
		
		if(rc.getAttribute(ATTS_COS_PROFILE) != null) {			
			Attribute att = rc.removeAttribute(ATTS_COS_PROFILE);			
			rc.add(createEnumerator(
					ATTS_COS_PROFILE,
					"COS_PROFILE_INSTANCES", 
					att,
					showCOS
			));
			
		}
		
		// Hidden CoS bandwidth tables become an empty TableRef.
		if (rc.getAttribute(ATTS_INGRESS_COS_BWPS) != null && !showCOS) {
			rc.removeAttribute(ATTS_INGRESS_COS_BWPS);
			rc.add(ATTS_INGRESS_COS_BWPS,new TableRef());
		}
		if (rc.getAttribute(ATTS_EGRESS_COS_BWPS) != null && !showCOS) {
			rc.removeAttribute(ATTS_EGRESS_COS_BWPS);
			rc.add(ATTS_EGRESS_COS_BWPS,new TableRef());
		}
		
		// The priority-to-colour mapping is always shown, whatever the target.
		if(rc.getAttribute(ATTS_PTC_PROFILE) != null) {			
			Attribute att = rc.removeAttribute(ATTS_PTC_PROFILE);			
			rc.add(createEnumerator(
					ATTS_PTC_PROFILE,
					"PTC_PROFILE_INSTANCES", 
					att,
					true
			));
			
		}
		
		if(rc.getAttribute(ATTS_INGRESS_CTP) != null) {
			Attribute att = rc.removeAttribute(ATTS_INGRESS_CTP);			
			rc.add(createEnumerator(
					ATTS_INGRESS_CTP,
					"CTP_PROFILE_INSTANCES", 
					att,
					showBWP
			));
		}
		
		if(rc.getAttribute(ATTS_EGRESS_CTP) != null) {
			Attribute att = rc.removeAttribute(ATTS_EGRESS_CTP);			
			rc.add(createEnumerator(
					ATTS_EGRESS_CTP,
					"CTP_PROFILE_INSTANCES", 
					att,
					showBWP
			));
		}
		
		// Unless the target is 2, CosType is replaced with "NAEnum"; this adds CosType to the
		// reply even when it was not requested.
		if(bwpTarget.value() != 2) {
			rc.removeAttribute(ATTS_COS_TYPE);
			rc.add(ATTS_COS_TYPE,new AxxEnum("NAEnum", getContainerId()));
		}
		
		// Runs last, after every other replacement in the list.
		convertInformationRates(rc, this.irAtts);
		
		return rc;
	}

	public AttributeList setAttributes(AttributeList attributes)
			throws MBeanException, OperationException {
		
		AttributeList special = new AttributeList();
		
		//Special handling of attribuites with interdependency:
		
		boolean cost_prestent = attributes.getAttribute(UNI.ATTS_COS_TYPE) != null;
		// CosType and UniCosProfile depend on each other, so a request that sets both gets a fixed
		// order.
		boolean cosp_prestent = attributes.getAttribute(UNI.ATTS_COS_PROFILE) != null;
	
		if(cost_prestent && cosp_prestent) {
			
			//First set the UniCosProfile to none!
			AxxStringEnum none_profile = new AxxStringEnum();
			none_profile.setValue("0");
			// Resetting the profile to "0" first, then setting CosType, then the new profile, each
			// in its own call, keeps the old profile from being applied under the new type.
			super.setAttribute(
					new Attribute(
							UNI.ATTS_COS_PROFILE, 
							none_profile
			));
			
			//Remove it from list!
			AttributeList ct_attlist = new AttributeList();
			// Both are removed from the caller's list so the general call below does not set them
			// a second time.
			ct_attlist.add(attributes.removeAttribute(UNI.ATTS_COS_TYPE));
			
			AttributeList ct_rc = super.setAttributes(ct_attlist);
			special.addAll(ct_rc);
			
			//Remove it from list!
			AttributeList cp_attlist = new AttributeList();
			cp_attlist.add(attributes.removeAttribute(UNI.ATTS_COS_PROFILE));
			
			AttributeList cp_rc = super.setAttributes(cp_attlist);
			special.addAll(cp_rc);
		}
		
		
		AttributeList rc = super.setAttributes(attributes);
		
		// Results of the ordered writes are appended after the general results.
		rc.addAll(special);
		
		if (
				attributes.getAttribute(UNI.ATTS_TARGET_RL) != null
		) {
			// A last-read time of 0 makes the next getMBeanInfo read the new target at once.
			info_rl_target_last_read = 0; //clear cache
		}
		
		
		return rc;
	}
	
	
	/**
	 * Returns the requested names followed by any mandatory name not already present
	 * (case-sensitive match), e.g. ["CosType"] gives ["CosType", "TargetRateLimitation"].
	 */
	private String[] ensurePresent(String[] getAtts, String[] mandAtts) {
		
		ArrayList holder = new ArrayList(Arrays.asList(getAtts));
		
		for (int i = 0; i < mandAtts.length; i++) {
			if (!holder.contains(mandAtts[i])) {
				holder.add(mandAtts[i]);
			}
		}
		
		String[] newAtts = new String[holder.size()];
		return (String [])holder.toArray(newAtts);
		
	}
	
	/**
	 * Convert the Integer or Long information rate attributes to InformationRate values
	 * @param rc the attribute list
	 * @param cvrt_atts the information rate attributes that should be converted
	 */
	private void convertInformationRates(AttributeList rc, String[] cvrt_atts) {
		for (int i = 0; i < cvrt_atts.length; i++) {
			Object val = rc.getValue(cvrt_atts[i]);
			// Missing values and values of other types are left unchanged.
			if (val != null && val instanceof Integer) {
				rc.set(cvrt_atts[i], new InformationRate((Integer)val));
			}
			else if (val != null && val instanceof Long) {
				// The Long is narrowed with intValue, so values outside the int range wrap.
				Integer int_val = new Integer(((Long)val).intValue());
				rc.set(cvrt_atts[i], new InformationRate(int_val));
			}
		}
	}
	
}
