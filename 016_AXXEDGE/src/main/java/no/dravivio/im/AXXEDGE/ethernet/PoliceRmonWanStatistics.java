/*
 * Statistics bean for the WAN side of a police RMON entry. getDataSource turns the Index attribute
 * into a slot and a WAN port, while getStatus reads status from the object at the LAN slot.port.
 * The lanPort field is written by getDataSource and read by getStatus, so getStatus calls
 * getDataSource first to get a current value. The offset from LAN to WAN port comes from the Mode
 * attribute of the slot's MapperConfig object.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PoliceRmonWanStatistics extends Statistics {
	
	protected static final String ATTR_INDEX = "Index";
	protected static final String ATTR_STATUS = "Status";
	protected static final String ATTR_MODE = "Mode";
	
	protected static final String ENUM_OPERSTATUS = "IfOperStatus";
	protected static final String ENUM_NA = "NAEnum";
	
	/**
	 * Prefix for MapperConfig object ids, one per slot; slot 2 gives "config:2".
	 */
	String configOID = "config:";
	int lanPort = 0;
	private IfIndex ifIndex2;
	
    public PoliceRmonWanStatistics(MBeanInfo info) {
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
		
        int ifIdx = ((Integer)resource.getAttribute(moid, ATTR_INDEX)).intValue();
		
        ifIndex2=new IfIndex(ifIdx);

        // Only for non link aggregation interfaces!
        if (!ifIndex2.isLinkAggregation()) {
			int wanxCorrection;
			
			// Get the slot
			slot = (ifIndex2.getIfIndex()-1)/16 + 1 ;
	        MOID configMoid= new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
	                configOID + slot,
	                moid.getResourceId());   
	        // Mode must be present for the slot; a null value fails when unboxed on the next line.
	        Integer mode = ((Integer)resource.getAttribute(configMoid, ATTR_MODE));
            // Mode above 1 puts the WAN port 16 above the LAN port, otherwise 2 above; with LAN
            // port 3 that gives WAN port 19 or 5.
            if (mode.intValue() > 1) {
				wanxCorrection = 16;
            }
            else {
				wanxCorrection = 2;
            }
	        
	        // Get the port
	        int wanPort = getPort("IsWAN");
	        lanPort = getPort("IsLAN");	
	        if(lanPort ==0){
	            // Position inside the slot: ifIndex 19 gives (18%16) + 1 = 3.
	            lanPort = ((ifIndex2.getIfIndex()-1)%16) + 1;
	        }
	        if (wanPort == 0) {
				wanPort = lanPort + wanxCorrection;
	        }
	        isWan = true;
        	isLan = false;
	        ifIndex2.setWan(isWan);
       		ifIndex2.setLan(isLan);
	        ifIndex2.setSlotPort(slot,wanPort);
	        // The index is set to 0 so the returned IfIndex carries only slot and WAN port.
	        ifIndex2.setIfIndex(0);
        }

        return ifIndex2;
    }

    /* (non-Javadoc)
    * @see no.dravivio.im.AXXEDGE.ethernet.Statistics#getStatus()
    */
    @Override
    public AxxEnum getStatus(){
        //Get the right moid
        String oid = moid.getObjectId().getId();
        oid = oid.substring(0, oid.indexOf(":") + 1);
	IfIndex ind = getDataSource();
        int slot = ind.getSlot();
        // Uses the LAN port stored by getDataSource, not ind.getPort(), which holds the WAN port.
        // For link aggregation indexes getDataSource leaves lanPort unchanged, so an earlier
        // value, or 0, is used.
        int port = lanPort;
        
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
