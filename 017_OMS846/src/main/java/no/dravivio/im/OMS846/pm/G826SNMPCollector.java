/*
 * Overrides the slot lookup of the inherited G.826 collector so that it gets a fixed list of four
 * OMS846 slot identifiers for the given resource.
 */
package no.dravivio.im.OMS846.pm;

import no.dravivio.im.AXXEDGE.pm.G826SNMPCollectorR2_0;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * Collects G.826 performance data from the OMS846 slots.
 */
public class G826SNMPCollector extends G826SNMPCollectorR2_0 {
	/**
	 * The list is built from constants only: nothing is read from the device, and each entry names
	 * one of slots 1 to 4 with the resource's RID.
	 */
	protected MOIDList querySlotMoids(ManagedResource resource) {
		MOIDList slotMoids = new MOIDList();
		slotMoids.add(new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:1", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:2", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:3", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:4", resource.getRID()));
		return slotMoids;
	}
}
