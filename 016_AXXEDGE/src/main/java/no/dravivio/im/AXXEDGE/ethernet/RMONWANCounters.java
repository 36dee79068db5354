/*
 * Supplies the RMON counter data source for a WAN port by turning the Index attribute into an
 * IfIndex marked as WAN, with slot and port derived from it unless it is a link aggregation.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;

public class RMONWANCounters extends AbstractRMONCounters {
	private IfIndex ifIndex;

	
    public RMONWANCounters(MBeanInfo info) {
        super(info);
    }


	public IfIndex getDataSource() {	
	
	    int slot=0;
        int ifIdx = ((Integer)resource.getAttribute(moid,"Index")).intValue();
        ifIndex = new IfIndex(ifIdx);
        if (!ifIndex.isLinkAggregation()) {
	        slot = ((ifIndex.getIfIndex()-1)/16)+1;
	        // Sixteen ports per slot and no offset: ifIndex 17 gives slot 2, WAN port 1.
	        int wanPort = ((ifIndex.getIfIndex()-1)%16)+1;
	        boolean isWan = true;
	        boolean isLan = false;
	        ifIndex.setWan(isWan);
	        ifIndex.setLan(isLan);
	        ifIndex.setSlotPort(slot, wanPort);
	        ifIndex.setIfIndex(0);
        }
        
	   return ifIndex;
	}
    
}
