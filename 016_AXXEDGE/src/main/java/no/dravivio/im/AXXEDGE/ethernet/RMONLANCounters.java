/*
 * Turns the stored numeric Index back into a LAN slot and port, with 16 ports per slot.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;

public class RMONLANCounters extends AbstractRMONCounters {

	public RMONLANCounters(MBeanInfo info) {
		super(info);
	}
	
	public IfIndex getDataSource() {
		int slot = 0;
		int ifIdx = (Integer)resource.getAttribute(moid,"Index");
		IfIndex ifIndex = new IfIndex(ifIdx);
		// Aggregation indexes pass through unchanged; index 19 gives slot 18/16+1 = 2, port
		// 18%16+1 = 3, and the raw index is cleared.
		if(!ifIndex.isLinkAggregation()){
			slot = (ifIndex.getIfIndex()-1)/ 16 +1;
			int lanPort = ((ifIndex.getIfIndex()-1) % 16)+1;
            ifIndex.setWan(false);
            ifIndex.setLan(true);
            ifIndex.setSlotPort(slot, lanPort);
            ifIndex.setIfIndex(0);
		}
		return ifIndex;
	}

}
