/*
 * Prepares the attributes for a new UNI row before it is sent to the device. The chosen LANXPort
 * reference is replaced by Slot and Port numbers parsed from that port's MOID. IeeePriorityMirror
 * is set from the port's current default priority, read over SNMP and shifted to one-based. Each
 * of the six profile references is replaced with 0 whatever the client chose.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.SendAVCAddRowStrategy;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class UNIAddRowStrategy extends SendAVCAddRowStrategy {

	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		super.init(params, adapter, opEntry);
		
		// The second parameter is the attribute list of the new row, which this method edits in
		// place.
		AttributeList attributes = (AttributeList)params[1];
		
		AxxMOIDEnum lxVal = (AxxMOIDEnum)attributes.removeAttribute("LANXPort").getValue();
		
		MOID lx = (MOID)lxVal.getLabel();	
		
		Integer slot = new Integer(MOIDUtil.parseIntIndexAt(lx, 1));
		Integer port = new Integer(MOIDUtil.parseIntIndexAt(lx, 2));
		
		attributes.add("Slot",slot);
		attributes.add("Port",port);		
		attributes.add("IeeePriorityMirror",readPriority(adapter,slot, port));
		
		//Profile references are always sent as 0
		convertProfileReference(attributes, "PriorityToColourMapping");
		convertProfileReference(attributes, "IngressUniBandwidthProfile");
		convertProfileReference(attributes, "EgressUniBandwidthProfile");
		convertProfileReference(attributes, "IngressColourToPriorityMapping");
		convertProfileReference(attributes, "EgressColourToPriorityMapping");
		convertProfileReference(attributes, "UniCosProfile");
	}
	
	private void convertProfileReference(AttributeList attributes, String ref) {
		attributes.removeAttribute(ref).getValue();
		Integer newValue = new Integer(0);

		attributes.add(ref, newValue);
	}
	
	private Integer readPriority(SnmpAdapter adapter, Integer slot, Integer port) {
		// Same flat per-port index as UNI uses, 16 ports per slot: slot 1 and port 4 give 4.
		int idx = ((slot.intValue() - 1) * 16) + port.intValue();
		
		Integer pval = (Integer)adapter.getAttribute("dot1dPortDefaultUserPriority" + "." + idx, null);
		
		// The device value is zero-based, so 0 becomes 1 to match the mirror kept by UNI.
		return new Integer(pval.intValue() + 1);
		
	}

}
