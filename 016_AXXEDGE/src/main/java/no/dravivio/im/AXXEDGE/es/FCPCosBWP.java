/*
 * MBean for a flow control point's CoS bandwidth profile entry. It rewrites raw integer attributes
 * after the base read. CosTypeValues becomes a one-element CosValueGroups, and Bandwidth and
 * ColourToPriorityMapping become string enums naming profile entry ids. getAttribute goes through
 * getAttributes, so single and bulk reads convert alike.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class FCPCosBWP extends DefaultDynamicMBean {

	private static final String ATTS_COSVG = "CosTypeValues";
	private static final String ATTS_BWP = "Bandwidth";
	private static final String ATTS_CTP = "ColourToPriorityMapping";
	
	public FCPCosBWP(MBeanInfo info) {
		super(info);
	}

	/**
	 * With showEnum false the value is "SNAEnum". Otherwise the enum starts at "0" and is set only
	 * for a positive Integer. For example, Bandwidth 5 gives
	 * "axxMefConfigBandwidthProfileEntry:5", and bandwidth indexes of 250 or more map to "zzzz".
	 */
	protected Attribute createEnumerator(String attName, String enumName, Attribute att, boolean showEnum) {
		if(!showEnum) {
			return new Attribute(attName, new AxxStringEnum("SNAEnum"));	
		}
		
		AxxStringEnum rcVal = new AxxStringEnum("0", enumName, getContainerId());
		Object attVal = att.getValue();
		if(attVal instanceof Integer) {
			Integer pIdx = (Integer)attVal;
			if(pIdx.intValue() > 0) {
				if(attName.endsWith(ATTS_BWP)) {
					String val = "axxMefConfigBandwidthProfileEntry" + ":" + attVal;					
					if(pIdx.intValue() >= 250) {
						val = "zzzz";
					}
					rcVal.setValue(val);
				} else if(attName.endsWith(ATTS_CTP)) {
					String val = "axxMefConfigColToPriProfileEntry" + ":" + attVal;
					rcVal.setValue(val);
				}	
			}
		}
		return new Attribute(attName, rcVal);
	}
	
	public Object getAttribute(String attribute) throws AttributeOperationException {
        AttributeList allAtts = getAttributes(new String[]{attribute});
		return allAtts.getValue(attribute);
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList rc = super.getAttributes(attributes);
		// Object ids ending in ".1" use the ingress bandwidth profile enum, and all others use the
		// general one.
		boolean ingress = moid.getObjectId().getId().endsWith(".1");
		
		if(rc.getAttribute(ATTS_COSVG) != null) {
			Attribute att = rc.removeAttribute(ATTS_COSVG);
			// CosTypeValues must hold an Integer, or the cast or unboxing fails.
			Integer val = (Integer)att.getValue();
			CosValueGroups newVal = new CosValueGroups(new int[] {val.intValue()});
			rc.add(ATTS_COSVG, newVal);
		}

		if(rc.getAttribute(ATTS_BWP) != null) {
			Attribute att = rc.removeAttribute(ATTS_BWP);
			String enum_id = ingress?"INGRESS_BANDWIDTH_PROFILE_INSTANCES":"BANDWIDTH_PROFILE_INSTANCES";
			rc.add(createEnumerator(ATTS_BWP, enum_id, att, true));
		}

		if(rc.getAttribute(ATTS_CTP) != null) {
			Attribute att = rc.removeAttribute(ATTS_CTP);
			rc.add(createEnumerator(ATTS_CTP, "CTP_PROFILE_INSTANCES", att, true));
		}

		return rc;
	}
}
