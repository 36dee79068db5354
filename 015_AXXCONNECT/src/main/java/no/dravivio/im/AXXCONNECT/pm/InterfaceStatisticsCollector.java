/*
 * Gives the inherited interface statistics collector a hardcoded set of four axxconnect slot
 * identifiers rather than discovering slots, each tied to the managed resource's ID.
 */
package no.dravivio.im.AXXCONNECT.pm;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * Subclass to get the Axxconnect devices collection of Slots.
 * 
 */
public class InterfaceStatisticsCollector extends no.dravivio.im.AXXEDGE.pm.InterfaceStatisticsCollector {

	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.pm.InterfaceStatisticsCollector#querySlotMoids(no.dravivio.mgt.ManagedResource)
	 */
	protected MOIDList querySlotMoids(ManagedResource resource) {
		MOIDList slotMoids = new MOIDList();
        // Slot 1 is typed as an aggregate module and slot 2 as an E1 module, while slots 3 and 4
        // use the generic slot class.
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
