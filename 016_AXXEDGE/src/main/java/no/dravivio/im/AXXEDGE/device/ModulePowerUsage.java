/*
 * Computes the power-usage figures for the module in one slot each time they are read, with
 * nothing cached between calls. recalculateAttributes reads the installed and expected module ids
 * from the resource and looks up the consumption of each through PowerUsageUtil, using the slot
 * number taken from the moid. From these it builds Current, Theoretical and a Details text.
 * getAttributes adds Id and Slot to that list and then picks out the requested names.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.AXXEDGE.device.pwu.PowerUsageUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class ModulePowerUsage extends DefaultDynamicMBean {

	/**
	 * Class name and context prefix that getSlot uses to build the slot's MOID.
	 */
	private static final String CN_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";
	private static final String CID_SLOT = "slot:";
	private static final String ATTR_CURRENT = "Current";
	private static final String ATTR_THEORETICAL = "Theoretical";
	private static final String ATTR_DETAILS = "Details";
	private static final String ATTR_NE_EXPMOD = "ExpectedModule";
	private static final String ATTR_NE_INSMOD = "InstalledModule";
	
	public ModulePowerUsage(MBeanInfo info) {
		super(info);
	}
	
	/**
	 * @return represents the slot index that this class belongs to.
	 */
	public MOID getSlot() {
		// Uses the index at position 1 of this moid, the same position resolvePwrUsage parses as a
		// number; for example index "3" gives the context "slot:3".
		String myIdx = MOIDUtil.getIndexAt(moid, 1);
		return new MOID(CN_SLOT,CID_SLOT+myIdx,moid.getResourceId());
	}
	
	
	/* (non-Javadoc)
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeOperationException {

        // All three values are recomputed even when only one is asked for; Id and Slot are not
        // added on this path, unlike in getAttributes.
        AttributeList al = recalculateAttributes();
        
        return al.getValue(attribute);
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        
        AttributeList al = recalculateAttributes();
        
        al.add("Id", moid);
        al.add("Slot",getSlot());
        
        // prepare return list
        AttributeList rc = new AttributeList();
        // The result keeps the order of the request, and a name not in the list gets an
        // AttributesOperationException as its value instead of failing the whole call.
        for (int i = 0; i < attributes.length; i++) {
            Attribute next = al.getAttribute(attributes[i]);
            if (next == null) {
                rc.add(attributes[i],new AttributesOperationException("No value"));
            }
            else {
            	rc.add(next);
            }
        }
        return rc;
    }
	
	
	private AttributeList recalculateAttributes() {
		
		AttributeList rc = new AttributeList();
		
		// The installed id is unboxed in the comparison below, so it must not be null.
		Integer ins_module = (Integer)resourceGetAttribute(moid, ATTR_NE_INSMOD);
		
		Integer exp_attr = null;
		// The expected module is read with the extra true flag; a RemoteException leaves it null,
		// which the next lines treat as module id 0.
		try {		
			exp_attr = (Integer)resource.getAttribute(moid, ATTR_NE_EXPMOD,true);
		}
		catch (RemoteException re) {}
		double current = 0;
		double theoretical = 0;
		boolean match = true;
		boolean follow_expected = true;
		// A missing expected module counts as id 0, so it matches only an installed id of 0.
		Integer exp_module = exp_attr == null ? new Integer(0) : exp_attr;
		// When the ids are equal, one lookup gives both Current and Theoretical.
		if (exp_module.intValue() == ins_module.intValue()) {
			match = true; // redundant, but for the clarity
			Double pwrUsage = resolvePwrUsage(exp_module.intValue());
			theoretical = current = pwrUsage;
		}
		else {
			match = false;
			Double cur_pwr  = resolvePwrUsage(ins_module.intValue());
			Double theo_pwr = resolvePwrUsage(exp_module.intValue());
			// The installed module's usage keeps its fraction here, as in the match branch.
			current = cur_pwr.doubleValue();
			// Theoretical takes the larger of the two lookups; for example installed 12.5 W
			// against expected 10 W gives theoretical 12.5 and follow_expected false, so Details
			// names the installed module.
			if (cur_pwr > theo_pwr) {
				theoretical = cur_pwr;
				follow_expected = false;
			}
			else {
				theoretical = theo_pwr;
			}
		}
		
		// details provides a understandable explanation of the numbers
		String details = match ? 
				"Current maximium power-usage is "+current+" W." :
				"Module mismatch.";
		
		// For example, a mismatch where the expected module is the larger at 10 W gives "Module
		// mismatch. Expected Module indicates power-usage of 10.0 W."
		if (!match) {
			details += (follow_expected ? " Expected Module " : " Installed Module ");
			details += "indicates power-usage of "+theoretical+" W.";
		
		}
		
		rc.add(ATTR_CURRENT,new Double(current));
		rc.add(ATTR_THEORETICAL,new Double(theoretical));
		rc.add(ATTR_DETAILS,details);
		
		return rc;
	}
	
	
	/**
	 * Method used both to resolve expected and current power usage.
	 * <p>
	 * @param mid the module id
	 * @return the power usage of the module in this slot
	 */
	private Double resolvePwrUsage(int mid) {

		// The slot number comes from moid index 1; the resource, slot and module id together drive
		// the consumption lookup.
		int snr = MOIDUtil.parseIntIndexAt(moid,1);
		
		PowerUsageUtil puu = PowerUsageUtil.getInstance();
		
		double val = puu.getModuleConsumption(resource,snr,mid);
		
		return new Double(val);
	}
	
}
