/*
 * Gives the G826 performance collector a fixed list of axxconnect slots instead of querying them:
 * slot 1 as an aggregate module, slot 2 as an E1 module, and slots 3 and 4 as generic slots, all
 * bound to the resource's ID.
 */
package no.dravivio.im.AXXCONNECT.pm;

import no.dravivio.im.AXXEDGE.pm.G826SNMPCollectorR2_0;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * G826 performance data collection from Axxconnect devices.
 * 
 * The Axxconnect slots collection is specified. 
 * 
 */
public class G826SNMPCollector extends G826SNMPCollectorR2_0 {

	/*  (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.pm.G826SNMPCollectorR2_0#querySlotMoids(no.dravivio.mgt.ManagedResource)
	 */
	protected MOIDList querySlotMoids(ManagedResource resource) {
		// A new list is built on every call, so each caller gets its own instance.
		MOIDList slotMoids = new MOIDList();
        slotMoids.add(new MOID("no.dravivio.im.AXXCONNECT.slot.AggregateModule", 
        		"slot:1", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXCONNECT.slot.E1Module", 
        		"slot:2", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXCONNECT.slot.Slot", 
        		"slot:3", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXCONNECT.slot.Slot", 
        		"slot:4", resource.getRID()));
		return slotMoids;
	}

}
