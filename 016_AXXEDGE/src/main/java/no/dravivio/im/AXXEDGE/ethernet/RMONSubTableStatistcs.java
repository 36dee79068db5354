/*
 * Works out the WAN-side data source of an RMON subtable statistics object, choosing the rule by
 * network element type. Each of the two variants reads the Index attribute and, unless it names a
 * link aggregation, derives slot and LAN port from it. It then reads the mapper Mode of that slot,
 * adds a mode-dependent offset to get the WAN port, and returns an IfIndex marked as WAN. The LAN
 * port is kept in the inherited wanxlanport.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.im.common.IfIndex;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class RMONSubTableStatistcs extends AbstractStatistics {
    /**
     * Constructor
     */
    public  RMONSubTableStatistcs(MBeanInfo info) {
        super(info);
    }

protected IfIndex getWANXDataSource() {
	try {
		// Types are compared by family, then numerically by version. Any exception, including a
		// null type, gives null.
		String neType = IMUtil.getInstance().getNeType(moid);
	    // AXXEDGE types from 3.3 use the AxxEdge offsets, while AXXCONNECT from 2.3 and OMS846
	    // from 1.4 use the AxxConnect offsets; any other type gives null.
	    if (AXXEDGE_3_3_Statistics.isAtLeast(neType, "AXXEDGE_3_3"))
	    	return getAxxEdgeWANXDataSource();
	    else if (AXXEDGE_3_3_Statistics.isAtLeast(neType, "AXXCONNECT_2_3") || AXXEDGE_3_3_Statistics.isAtLeast(neType, "OMS846_1_4"))
	    	return getAxxConnectWANXDataSource();	    	
	    else 
	    	return null;	    	        
    } catch (Exception e) {
    		return null;
    	
    }
}

protected IfIndex getAxxEdgeWANXDataSource() {

    int slot=0;
    int wanxCorrection;
       
    int ifIdx = ((Integer)resource.getAttribute(moid,"Index")).intValue();
    ifIndex2 = new IfIndex(ifIdx);
	if (!ifIndex2.isLinkAggregation()) {
	
        // Sixteen ports per slot: ifIndex 20 gives slot 2, and the default LAN port below is
        // ((20-1)%16)+1 = 4.
        slot = ((ifIndex2.getIfIndex()-1)/16)+1;
        MOID configMoid = new MOID(
        		"no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
		                "config:"+slot,
		                moid.getResourceId());
        // A mapper Mode above 1 puts the WAN port 16 past the LAN port, otherwise 2 past it.
        wanxCorrection =(((Integer)resource.getAttribute(configMoid,"Mode")).intValue()>1)?16:2;
        // getPort returns 0 when the attribute is missing or unreadable, which triggers the
        // derivations below.
        int wanPort = getPort("IsWAN");
        int lanPort = getPort("IsLAN");         
     	
        if (lanPort==0)
        	lanPort = ((ifIndex2.getIfIndex()-1)%16)+1;
        // With LAN port 4 and Mode 1 the WAN port becomes 6; in mode 1 a reported WAN port 3 for
        // LAN port 2 is also replaced, giving 4.
        if (wanPort==0)
        	wanPort=lanPort+wanxCorrection;
        /* Check if guessed wanport logically is correct */
        else if ((wanxCorrection==2) && (wanPort==3) && (lanPort==2))
        	wanPort=lanPort+wanxCorrection;
        
        boolean isWan=true;
        boolean isLan=false;
        ifIndex2.setWan(isWan);
        ifIndex2.setLan(isLan);
        ifIndex2.setSlotPort(slot, wanPort);
        // The returned index identifies the port by slot and WAN port, with its numeric ifIndex
        // cleared.
        ifIndex2.setIfIndex(0);       
        wanxlanport = lanPort; 
	}
    
    // For a link aggregation the IfIndex is returned as built from Index, and wanxlanport is left
    // unchanged.
    return ifIndex2;
}

private IfIndex getAxxConnectWANXDataSource() {

    int slot=0;
    int wanxCorrection;
       
    int ifIdx = ((Integer)resource.getAttribute(moid,"Index")).intValue();
    ifIndex2 = new IfIndex(ifIdx);
	if (!ifIndex2.isLinkAggregation()) {
	
        slot = ((ifIndex2.getIfIndex()-1)/16)+1;
        MOID configMoid = new MOID(
        		"no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
		                "config:"+slot,
		                moid.getResourceId());
        // AxxConnect offsets are 4 or 1 instead of 16 or 2, so LAN port 4 in Mode 1 gives WAN port
        // 5; a reported WAN port is kept as is.
        wanxCorrection =(((Integer)resource.getAttribute(configMoid,"Mode")).intValue()>1)?4:1;
        int wanPort = getPort("IsWAN");
        int lanPort = getPort("IsLAN");         
     	
        if (lanPort==0)
        	lanPort = ((ifIndex2.getIfIndex()-1)%16)+1;
        if (wanPort==0)
        	wanPort=lanPort+wanxCorrection;
        
        boolean isWan=true;
        boolean isLan=false;
        ifIndex2.setWan(isWan);
        ifIndex2.setLan(isLan);
        ifIndex2.setSlotPort(slot, wanPort);
        ifIndex2.setIfIndex(0);       
        wanxlanport = lanPort; 
	}
    
    return ifIndex2;
}

}
