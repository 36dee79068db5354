/*
 * Adds a WANX data source to the AXXEDGE Ethernet statistics bean. It builds a fresh IfIndex from
 * the bean's Index attribute and, unless that index is a link aggregation, turns it into a WAN
 * slot/port pair with ifIndex 0. The port comes from the IsWAN/IsLAN lookups or, when those give
 * 0, from the index plus an offset chosen by the slot's mapper mode. The LAN port is kept in the
 * inherited wanxlanport field.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class Statistics extends no.dravivio.im.AXXEDGE.ethernet.Statistics {

	private IfIndex ifIndex2;
	
	/**
	 * @param info
	 */
	public Statistics(MBeanInfo info) {
		super(info);		
	}
	
	/**
	 * @return IfIndex
	 */
	protected IfIndex getWANXDataSource() {
		int ifIdx = ((Integer) resource.getAttribute(moid, "Index")).intValue();
		int slot = 0;
		int wanPort;
		int lanPort;

		ifIndex2 = new IfIndex(ifIdx);
		if (!ifIndex2.isLinkAggregation()) {
			// Sixteen interfaces per slot. For example, Index 20 gives slot 2, and the fallback
			// below gives LAN port 4. That makes WAN port 5 when the mapper Mode is 0 or 1, or WAN
			// port 8 when it is 2 or more.
			slot = (ifIndex2.getIfIndex() - 1) / 16 + 1;
			MOID configMoid = new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig", "config:" + slot, moid.getResourceId());
			int wanxCorrection = ((Integer) resource.getAttribute(configMoid, "Mode")).intValue() > 1 ? 4 : 1;
			
			wanPort = getPort("IsWAN");
			lanPort = getPort("IsLAN");
			
			if(lanPort == 0) {
				lanPort = ((ifIndex2.getIfIndex() - 1) %  16) + 1;
			}
			if(wanPort ==0) {
				wanPort = lanPort + wanxCorrection;
			}
			boolean isWan = true;
			boolean isLan = false;
			ifIndex2.setWan(isWan);
			ifIndex2.setLan(isLan);
			ifIndex2.setSlotPort(slot, wanPort);
			ifIndex2.setIfIndex(0);
			
			wanxlanport = lanPort;			
		} 
		// For a link aggregation, the IfIndex built from Index is returned without slot, port or
		// WAN/LAN flags set here.
		return ifIndex2;
	}
}
