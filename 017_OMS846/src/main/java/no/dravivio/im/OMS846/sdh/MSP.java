package no.dravivio.im.OMS846.sdh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.MBeanInfo;

/**
 * Multiplex Section Protection
 */
public class MSP extends no.dravivio.im.AXXEDGE.sdh.MSP {

	/** The constructor */
	public MSP(MBeanInfo info) {
		super(info);
		
		// Replaces the inherited SNMP object names with the OMS846 ones. This runs after
		// super(info), so these names are the ones left in the fields.
		MSP_ENTRY_OID = "oms846SdhProtMspEntry";
		SDH_RATE = "oms846SdhPortRate.";
		MSP_PROTECT = "oms846SdhPortMspProtectionStatus.";
		AUG1_TABLE = "oms846SdhLayerAugEntry";
		AUG1_STRUCT = "oms846SdhLayerAugStructure.";
		AUG4_TABLE = "oms846SdhLayerAug4Entry";
		AUG4_STRUCT = "oms846SdhLayerAug4Structure.";
	}

	/**
	 * Returns the slot and port combinations that may protect the working port.
	 *
	 * @return the valid protection slot/port values, or an SNAEnum if none
	 */
	public AxxStringEnum getProtectionSlotAndPort() {

		TreeSet sortedSlotPorts = new TreeSet();
		AxxStringEnum validSlotPorts = new AxxStringEnum();
		AxxStringEnumConstraint items = new AxxStringEnumConstraint("ProtectionSlotAndPort");

		boolean aug4Check = false; // check with aug1Structure()
		SnmpTable indexTable = readAugTable(aug4Check);
		if(indexTable.getRowCount()>0){ // STM port found

			int workingSlot = 0;
			int workingPort = 0;

			// An empty localMap means the stored attributes are read from the resource. Otherwise
			// the map holds the values as Long.
			if (localMap.isEmpty()){
				workingSlot = ((Integer)resource.getAttribute(moid, "WorkingSlot")).intValue();
				workingPort = ((Integer)resource.getAttribute(moid, "WorkingPort")).intValue();
			} else {
				workingSlot = (int) ((Long) localMap.get("WorkingSlot")).longValue();
				workingPort = (int) ((Long) localMap.get("WorkingPort")).longValue();
			}

			ArrayList indexHolder = new ArrayList();
			// For example, working slot 1 and port 2 give match1 "1" and myIndex "1.2". Rows
			// "1.3.x" are collected, and rows "1.2.x" are skipped.
			String match1 = workingSlot+"";
			String myIndex = workingSlot+"."+workingPort;

			//Populate list with all port and slot combo
			for(int i=0; i<indexTable.getRowCount(); i++){
				String index = (String)indexTable.getValueAt(i,0);
				if(index.startsWith(match1) && !index.startsWith(myIndex)){
					indexHolder.add(index);
					// substring(0,3) assumes a single-digit slot and port, giving "1.3" from
					// "1.3.1".
					sortedSlotPorts.add(index.substring(0,3));		
				}
			}

			// Keep only slot/ports that are MSP protected and have an AUG-1 structure
			for(int i=0; i<indexHolder.size(); i++){
				boolean keep = false;
				String index = (String) indexHolder.get(i);
				String slotPort = index.substring(0,3);
				// Once a row fails, its slot/port is removed and its later rows are skipped. A
				// slot/port survives only if every row is MSP protected with an AUG-1 structure.
				if(sortedSlotPorts.contains(slotPort)){
					Integer mspStat = readMspProtectionStatus(slotPort);
					if(mspStat.intValue()==1){ // MSP protected
						if(readAugStructure(aug4Check,index).intValue()==1){ // aug1
							keep = true;
						}
					}
					if(!keep){
						sortedSlotPorts.remove(slotPort);
					}
				}
			}

			// Fill the constraint list
			Iterator iter = sortedSlotPorts.iterator();
			while(iter.hasNext()){
				String next = (String)iter.next();
				items.addValue(next, next, null);
			}

			// With resource attributes, the current protection slot/port is preselected. With
			// localMap, "0.0" is added as "<None selected>" and chosen.
			if(items.getLabels().length>0){
				// Put list in iface
				validSlotPorts.setDynamicConstraint(items);
	
				// Set previous Protection Slot
				if (localMap.isEmpty()){
					Integer slot = (Integer)resource.getAttribute(moid, "ProtectionSlot");
					Integer port = (Integer)resource.getAttribute(moid, "ProtectionPort");
	
					validSlotPorts.setValue(slot+"."+port);
				} else {
					items.addValue("0.0", "<None selected>", null);
					validSlotPorts.setValue("0.0");
				} 
			} else { // list empty
				// An SNAEnum is returned both when no slot/port qualifies and when no STM port
				// exists.
				validSlotPorts = new AxxStringEnum("SNAEnum");
			}
		}
		else{
			validSlotPorts = new AxxStringEnum("SNAEnum");
		}
		return validSlotPorts;
	}
}
