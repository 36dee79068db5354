/*
 * Fills in the interface index of the DataSource attribute when a history control row is set up.
 * init runs the RMONRowCreateStrategy setup first, then hands the DataSource IfIndex to
 * calculateIfIndex. That method keeps a positive index, or otherwise derives one from slot and
 * port through SNMP lookups and a formula, and stores it with setIfIndex.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;

public class HistoryControlRowCreateStrategy extends RMONRowCreateStrategy {
	
	@Override
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
	    super.init(params, adapter, opEntry);
		// params[1] must be an AttributeList holding a DataSource attribute whose value is an
		// IfIndex. The returned reference is not used because calculateIfIndex sets the index on
		// the object it receives.
		AttributeList attributes = (AttributeList) params[1];
		Attribute ds = attributes.getAttribute("DataSource");
		IfIndex oidVal = (IfIndex)ds.getValue();
		oidVal = calculateIfIndex(adapter, oidVal);
		
	}

	/**
	 * Each prefix ends in a dot; slot and port are appended, e.g. axxEdgeWanPortIfIndex.2.3.
	 */
	protected String getWanPortIfIndexOid() {
		return "axxEdgeWanPortIfIndex.";
	}

	protected String getLanPortIfIndexOid() {
		return "axxEdgeEthPortIfIndex.";
	}

	protected String getWanXPortIfIndexOid() {
		return "axxEdgeWanXPortIfIndex.";
	}

	protected String getLanXPortIfIndexOid() {
		return "axxEdgeEthLanXPortIfIndex.";
	}

	protected IfIndex calculateIfIndex(SnmpAdapter adapter, IfIndex ifIdx) {
		int ifIndex = ifIdx.getIfIndex();
		// A positive index is written back unchanged; otherwise both slot and port must be
		// nonzero.
		if(ifIndex <= 0 && ifIdx != null) {
			int slotI = ifIdx.getSlot();
			int portI = ifIdx.getPort();
			if(slotI == 0 || portI == 0) {
				throw new AttributesOperationException("Unable to add interface. Slot or port missing");
			}
			// A RemoteException from any lookup is swallowed and leaves that index null; the X
			// tables are only tried when neither plain lookup gave a nonzero value.
			Integer wanInd=null, lanInd=null;
			try {
				wanInd = (Integer) adapter.getAttribute(getWanPortIfIndexOid()+slotI+"."+portI, true, null);
			} catch(RemoteException re) { }
			try {
				lanInd = (Integer) adapter.getAttribute(getLanPortIfIndexOid()+slotI+"."+portI, true, null);
			} catch(RemoteException re) { }
			/*if connecttype == wanx, take it into account*/
			if((wanInd == null || wanInd.intValue() == 0) && (lanInd == null || lanInd.intValue() == 0)) {
				try {
					wanInd = (Integer) adapter.getAttribute(getWanXPortIfIndexOid()+slotI+"."+portI, true, null);
				} catch(RemoteException re) { }
				try {
					lanInd = (Integer) adapter.getAttribute(getLanXPortIfIndexOid()+slotI+"."+portI, true, null);
				} catch(RemoteException re) { }	
				// Fallback formula (slot-1)*16+((port-1)%16)+1: slot 2 port 3 gives 19, and slot 1
				// port 17 wraps to 1; a nonzero index found here still overrides it, WAN before
				// LAN.
				if((wanInd == null && lanInd == null) || (wanInd != null && wanInd.intValue() == 0) || (lanInd != null && lanInd.intValue() == 0)) {
					/* neither wan, lan or any wanx index found for the port, so derive the index from slot and port */
					ifIndex = (((slotI-1)*16)+(((portI-1)%16)+1));
				}
			}
			if(wanInd != null && wanInd.intValue() != 0) {
				ifIndex = wanInd;
			} else if(lanInd != null && lanInd.intValue() != 0) {
				ifIndex = lanInd;
			}
		}
		ifIdx.setIfIndex(ifIndex);
		return ifIdx;
	}

}
