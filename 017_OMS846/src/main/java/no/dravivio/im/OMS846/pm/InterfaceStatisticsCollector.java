/*
 * Overrides the slot lookup of the inherited interface statistics collector so that statistics are
 * gathered from a fixed list of four OMS846 slot identifiers.
 */
package no.dravivio.im.OMS846.pm;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * The InterfaceStatisticsCollector collects interface statistics from 
 * the OMS846 slots.
 */
public class InterfaceStatisticsCollector extends no.dravivio.im.AXXEDGE.pm.InterfaceStatisticsCollector {
	/**
	 * No slot is queried here; each of the four entries is built from the OMS846 slot class name,
	 * an index "slot:1" to "slot:4" and the resource's RID.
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
