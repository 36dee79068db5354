/*
 * Row creation strategy for RMON alarms. During init it replaces the AlarmVariable and DataSource
 * attributes in the creation parameters with one combined object identifier from RMONSourceHelper.
 * The interface index is resolved by SNMP reads of per slot.port index objects: plain WAN and LAN
 * names first, then WANX and LANX, then a slot and port calculation. A resulting index of 0 stops
 * creation with an OperationException.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.common.ObjectIdentifier;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.OperationException;

public class RMONAlarmRowCreateStrategy extends RMONRowCreateStrategy {
	
	private final static String ATTR_SORUCE = "AlarmVariable";
	private final static String ATTR_SORUCE_INDEX = "DataSource";
	
	public RMONAlarmRowCreateStrategy() {
		super();
	}
	
	@Override
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		super.init(params, adapter, opEntry);

		// params[1] must be the AttributeList, and both source attributes must be in it; a missing
		// one fails when its value is read.
		AttributeList attributes = (AttributeList)params[1];
		
		Attribute source = attributes.removeAttribute(ATTR_SORUCE);
		// DataSource is removed and never added back, so only the combined AlarmVariable reaches
		// the row.
		Attribute srcIdx = attributes.removeAttribute(ATTR_SORUCE_INDEX);
			
		AxxEnum sourceValue = (AxxEnum)source.getValue();
		IfIndex srcIfIndex = (IfIndex)srcIdx.getValue();
			
		srcIfIndex = calculateIfIndex(adapter, srcIfIndex);
		Integer srcIdxValue = new Integer(srcIfIndex.getIfIndex());
	
		// Stops before an identifier is built with index 0.
		if (srcIdxValue.intValue() == 0) {
			throw new OperationException("SourceIndex can not be 0!");
		}
		
		ObjectIdentifier oi = RMONSourceHelper.getInstance().getObjectIdentifier(sourceValue, srcIdxValue);				
		attributes.add(new Attribute(ATTR_SORUCE, oi));
	}
	
	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.ethernet.RMONRowCreateStrategy#getWanPortIfIndexOid()
	 */
	protected String getWanPortIfIndexOid() {
		// The trailing dot lets calculateIfIndex append slot.port, giving for example
		// axxEdgeWanPortIfIndex.2.3.
		return ("axxEdgeWanPortIfIndex.");
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.ethernet.RMONRowCreateStrategy#getLanPortIfIndexOid()
	 */
	protected String getLanPortIfIndexOid() {
		return ("axxEdgeEthPortIfIndex.");
	}
	
	/**
	 * Return the wanx port oid.
	 */
	 protected String getWanXPortIfIndexOid(){
	 	return ("axxEdgeWanXPortIfIndex.");
	 }
	 
	 /**
	  * Return the lanx port oid.
	  */
	  protected String getLanXPortIfIndexOid(){
	  	return ("axxEdgeEthLanXPortIfIndex.");
	  }
	  
	/**
	 * This calculates ifIndex !
	 * 
	 * @return IfIndex
	 */
	protected IfIndex calculateIfIndex(SnmpAdapter adapter,IfIndex ifIdx) {
		int ifIndex = ifIdx.getIfIndex();
		
		// Only an index of 0 or below is resolved; a positive one is set back unchanged.
		if (ifIndex <= 0 && ifIdx != null) {
			int slotI = ifIdx.getSlot();
			int portI = ifIdx.getPort();

			if (slotI == 0 || portI == 0) {
				throw new AttributesOperationException("Unable to add interface. Slot or port missing");
			}
			Integer wanInd = null;
			Integer lanInd = null;
			// A RemoteException is swallowed and leaves the value null, which later counts as not
			// found.
			try {
				wanInd = (Integer) adapter.getAttribute(getWanPortIfIndexOid()
					+ slotI + "." + portI, true, null);
			}
			catch(RemoteException re) {}
			try {
				lanInd = (Integer) adapter.getAttribute(getLanPortIfIndexOid()
					+ slotI + "." + portI, true, null);
			}
			catch(RemoteException re) {}
			
			// WANX and LANX are tried when neither plain lookup gave a nonzero value.
			if((wanInd == null || wanInd.intValue() == 0) && (lanInd == null || lanInd.intValue() == 0)) {
                try {
                    wanInd = (Integer)adapter.getAttribute(getWanXPortIfIndexOid() + slotI + "." + portI, true, null);
                }
                catch(RemoteException re) {}
                try {
                    lanInd = (Integer)adapter.getAttribute(getLanXPortIfIndexOid() + slotI + "." + portI, true, null);
                }
                catch(RemoteException re) {}
                // The calculation runs when both X lookups failed, or when either returned 0; a
                // nonzero value from the other lookup still replaces it below.
                if((wanInd == null && lanInd == null)||(wanInd != null && wanInd.intValue() == 0)||(lanInd!=null && lanInd.intValue() == 0)) {
                    // Arithmetic fallback: slot 2, port 3 gives 19, and port 16 gives 32.
                    ifIndex = (slotI - 1) * 16 + ((portI - 1) % 16) + 1;
                }
            }
			// A nonzero WAN value wins over LAN, and either one wins over the calculated index.
			if (wanInd != null && wanInd.intValue() != 0) {
				ifIndex = wanInd.intValue();
			}
			else if (lanInd != null && lanInd.intValue() != 0) {
				ifIndex = lanInd.intValue();
			}
		}
		ifIdx.setIfIndex(ifIndex);
		return ifIdx;
	}
}
