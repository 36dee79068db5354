package no.dravivio.im.OMS846.slot;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.GenericRelationLoader;

/**
 * SlotRelationLoader relates the OMS846 slots to the port classes they hold. 
 */
public class SlotRelationLoader extends GenericRelationLoader {

	/**
	 * Check if from class state is valid, i.e. whether the to-class can be
	 * related to the given slot, based on the slot number.
	 * 
	 * @param fc from class
	 * @return true if the slot can hold instances of the to-class	 
	 */
	protected boolean validFromClassState(MOID fc) {
		
		// The slot number decides the relation. Slots 1 and 2 relate to SDH ports, slot 3 to PDH
		// ports, and slot 4 to LANX. Any other slot number relates to nothing.
		int slot_number =MOIDUtil.parseIntIndexAt(fc, 1);
		
		switch (slot_number) {
			case 1:
			case 2:
				return getToClass().equals("no.dravivio.im.AXXEDGE.sdh.SDHPort");
			case 3:
				return getToClass().equals("no.dravivio.im.AXXEDGE.pdh.PDHPort");
			case 4:
				return getToClass().equals("no.dravivio.im.AXXEDGE.ethernet.LANX");
			default:
				return false;
		}
	}
}
