package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.AXXEDGE.sw.Software;
import no.dravivio.mgt.MBeanInfo;

/**
 * Software entry of a slot
 */
public class SlotSoftware extends Software {

    /**
     * SwType value that enables the bank switch in setAdminbank. Other types ignore the call.
     */
    private final static int ENUM_SLOT_FIRMWARE = 1;
    
    /** 
     * Constraint for the "Not Applicable" bank value
     *
     */
    public static final AxxEnumConstraint swNAEnum = 
    new AxxEnumConstraint("SWNA");

    public SlotSoftware(MBeanInfo info)
    { 
    	super(info);
    	// swNAEnum is static, so every construction adds 9999 "NA" to the same shared constraint.
    	swNAEnum.addValue(9999,"NA","Not Applicable");
    }
    
    /**
     * Sets the value of the attribute  Adminbank
     *
     * @param  value        The new Adminbank value
     */
    public void setAdminbank(AxxEnum value)
    {
		AxxEnum swType = (AxxEnum)getAttribute("SwType");

    	// only slot firmware gets a bank switch
    	if (swType != null && swType.value() == ENUM_SLOT_FIRMWARE)  
    	{ 
    		// the slot number lies between ':' and the last '.' of the object id
    		String oid = moid.getObjectId().getId();
    		// For object id "x:5.2" the slot is 5. Without ':' the index is -1 and parsing starts
    		// at the first character. A non-numeric part throws NumberFormatException.
    		int index = oid.indexOf(":");
    		int slot = Integer.parseInt(oid.substring(index + 1,oid.lastIndexOf('.')));
    		switchBank(slot, value, 3);
    	} 
    }
    
    /**
     * Gets the value of the attribute  Adminbank
     *
     * @return      The Adminbank value
     */
    public AxxEnum getAdminbank()
    {
    	Integer adminbank = (Integer)resource.getAttribute(moid,"Adminbank");

    	// A null or zero bank is shown as 9999 "NA". Any other value is returned as an SWBank
    	// enum. getOperBank follows the same rule.
    	if (adminbank == null || adminbank.intValue() == 0) 
    	{
    	   	
    		return new AxxEnum(9999,swNAEnum);
    	}
    	else 
    	{
			return new AxxEnum(adminbank.intValue(),"SWBank");
    	}
    }
    
    /**
     * Gets the value of the attribute  Operationalbank
     *
     * @return      The Operbank value
     */
    public AxxEnum getOperBank()
    { 
    	Integer operbank = (Integer)resource.getAttribute(moid,"OperBank");

    	if (operbank == null || operbank.intValue() == 0) 
    	{
    		return new AxxEnum(9999,swNAEnum);
    	}
    	else 
    	{
    		return new AxxEnum(operbank.intValue(),"SWBank");
    	}
    }

}
