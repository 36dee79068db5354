/*
 * Statistics bean whose data source is rebuilt from the Index attribute as a LAN slot and port.
 * Its status is read from a sibling object addressed by that slot and port. getStatus calls
 * getDataSource, so every status read also re-reads Index and replaces the ifIndex2 field.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PoliceRmonStatistics extends Statistics {

	protected static final String ATTR_INDEX = "Index";
	protected static final String ATTR_STATUS = "Status";
	
	protected static final String ENUM_OPERSTATUS = "IfOperStatus";
	protected static final String ENUM_NA = "NAEnum";
	
	private IfIndex ifIndex2;
	
    public PoliceRmonStatistics(MBeanInfo info) {
		super(info);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.ethernet.Statistics#getDataSource()
	 */
	@SuppressWarnings("deprecation")
    @Override
    public IfIndex getDataSource() {
        int slot = 0;
		boolean isWan;
		boolean isLan;
		
        // Index must be present; a null value fails when it is unboxed.
        int ifIdx = ((Integer)resource.getAttribute(moid, ATTR_INDEX)).intValue();
		
        ifIndex2=new IfIndex(ifIdx);

        // Only for non link aggregation interfaces!
        if (!ifIndex2.isLinkAggregation()) {
			// Each slot covers 16 interface indexes: ifIndex 19 gives slot 18/16 + 1 = 2.
			slot = (ifIndex2.getIfIndex()-1)/16 + 1 ;
			// A nonzero port from getPort is used as is; zero falls back to the position inside
			// the slot, so ifIndex 19 gives port 18%16 + 1 = 3.
			int lanPort = getPort("IsLAN");	
	        if(lanPort ==0){
	            lanPort = ((ifIndex2.getIfIndex()-1)%16) + 1;
	        }
	        isWan = false;
        	isLan = true;
	        ifIndex2.setWan(isWan);
       		ifIndex2.setLan(isLan);
	        ifIndex2.setSlotPort(slot,lanPort);
	        // The index is set to 0 after slot and port are filled, so the returned IfIndex
	        // carries only slot and port.
	        ifIndex2.setIfIndex(0);
        }

        return ifIndex2;
    }
    
    @Override
    public AxxEnum getStatus(){
    	//Get the right moid
        String oid = moid.getObjectId().getId();
        // Keeps the id up to and including the first colon; with no colon indexOf gives -1 and the
        // prefix is empty.
        oid = oid.substring(0, oid.indexOf(":") + 1);
    	IfIndex ind = getDataSource();
        int slot = ind.getSlot();
        int port = ind.getPort();
        
        MOID newMoid= new MOID(moid.getClassname(),
                oid + slot + "." + port,
                moid.getResourceId());   

        //And get the status attribute
    	Integer status = (Integer)resource.getAttribute(newMoid, ATTR_STATUS);
    	// A missing status yields an NAEnum value rather than null.
    	if(status != null){
    		return new AxxEnum(status.intValue(), ENUM_OPERSTATUS, getContainerId());
    	}
    	else{
    		return new AxxEnum(ENUM_NA, getContainerId());
    	}
    }
}
