package no.dravivio.im.AXXEDGE.ethernet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.OverrideOIDInstanceLoader;

/**
 * Narrows the mapper instances read from the NE so that each slot keeps only those valid for the
 * module expected in that slot.
 */
public class WANXInstanceLoader extends OverrideOIDInstanceLoader implements IMC {
	
	private String slotClass = null;
	
	/**
	 * Reads the expected module from the slot. Filters out only those
	 * instances configured for the given port type.
	 */

	protected MOIDList readFromNE(String mbeanClz, QueryPath queryPath) {
		MOIDList rc = new MOIDList();
		
		// Get all mapper instances
		MOIDList full_set = super.readFromNE(mbeanClz, queryPath);
		
		// Divide into per-slot sets
		MOIDList[] per_slot = groupBySlotNumber(full_set);
		
		// Each slot is filtered on its own. An empty read gives an empty result.
		for(int i=0;i<per_slot.length;i++) {
			rc.add(this.applyFilter(per_slot[i]));
		}
		
		return rc;
	}
	
	/**
	 * Used to avoid hardcoding of the slot class given in the
	 * loader definition. This class is used to represent the
	 * physical slot on the NE.
	 */
	protected void handleAttributesHook() {
		super.handleAttributesHook();
		
		try {
			// Any failure while reading the attribute is ignored. A missing value and a failed
			// read both fall back to the default slot class below.
			this.slotClass = (String) getAttributes().getValue("SlotClass");
		}catch(Exception ex) { }
		
		if(this.slotClass == null) {
			this.slotClass = "no.dravivio.im.AXXEDGE.slot.Slot";
		}
	}
	
	
	private MOIDList applyFilter(MOIDList per_slot) {
		MOIDList rc = new MOIDList();
		MOID sample = null;
		MOID slot = null;
		
		if(per_slot.size() > 0) {

			// The slot MOID is built from the first instance. Grouping guarantees that its index
			// at position 1 is the slot number of the whole group.
			sample = per_slot.getMOID(0);
			
			slot = new MOID(
				slotClass,				// Slot class
				"slot:" + MOIDUtil.getIndexAt(sample, 1),  // Slot index
				sample.getResourceId()	// Resource ID
			);

			// This is 0 when ExpectedModule is missing or unreadable, which falls to the default
			// branch and keeps every instance.
			int module_id = this.resolveModuleId(slot);
			
			rc.add(this.removeInvalidInstances(slot, module_id, per_slot));
		}

		return rc;
	}

	/**
	 * Filters the instances of one slot according to the expected
	 * module type of that slot.
	 */
	private MOIDList removeInvalidInstances(
		MOID slot,
		int module_id,
		MOIDList childs
	){
			// Modules 26 and 29 drop every instance, and unknown ids keep all of them. The clear
			// empties the list that was passed in.
			switch(module_id) {
				case 27:
					return this.removeInvalidInstances_CONNECT_4xFE_SMAP(slot, childs);
				case 19:
					return this.removeInvalidInstances_2xGE_SMAP(slot, childs);
				case 20:
					return this.removeInvalidInstances_8xFE_SMAP(slot, childs);
				case 26:
				case 29:
					childs.clear();
					return childs;
				default:
					return childs;
			}	
	}
	
	
	/**
	 * Removes SMAP instances when not in multiplexing mode.
	 */
	private MOIDList removeInvalidInstances_8xFE_SMAP(
		MOID slot,
		MOIDList childs
	){
		MOID mc = new MOID(
			"no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
			slot.getObjectId().getId(), // points to slot
			slot.getResourceId()		// copy rid from before
		);
		
		// A null Mode, or any value other than 14 or 16, keeps only the eight ports .9 to .16.
		Integer wanx_cnt = (Integer) this.getManagedResource().getAttribute(mc, "Mode");
		
		String[] accept_ports = new String[]{
			".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16"
		};
		
		if(
			wanx_cnt != null &&
			wanx_cnt.intValue() == 14
		){
			// Mode 14 adds .19 to .24, and mode 16 adds .17 to .24.
			accept_ports = new String[]{
				".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16",
				".19", ".20", ".21", ".22", ".23", ".24"
			};

		}else if(
			wanx_cnt != null &&
			wanx_cnt.intValue() == 16
		){
			accept_ports = new String[]{
				".9", ".10", ".11", ".12", ".13", ".14", ".15", ".16",
				".17", ".18", ".19", ".20", ".21", ".22", ".23", ".24"
			};
			
		}
		
		
		// Convert to map
		Map<String, String> accept_map = new HashMap<String, String>();
		String slot_idx = MOIDUtil.getIndexPart(slot);
		for(int i=0;i<accept_ports.length;i++) {
			// Keys are the slot's index part followed by the port suffix, so for index part "2"
			// the first key is "2.9". A child matches only if its whole index part equals a key.
			accept_map.put(slot_idx+accept_ports[i], "");
		}
		
		// Extract those available in the childs list.
		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		MOID next = null;
		while(iter.hasNext()){
			next = (MOID) iter.next();
			
			if(accept_map.containsKey(MOIDUtil.getIndexPart(next))) {
				rc.add(next);
			}
		}
		
		return rc;
	}
	
	
	/**
	 * Removes SMAP instances unless in mode 1 with the first LANX in layer 2.
	 */
	private MOIDList removeInvalidInstances_2xGE_SMAP(
		MOID slot,
		MOIDList childs
	){
		MOID mc = new MOID(
			"no.dravivio.im.AXXEDGE.ethernet.MapperConfig",
			slot.getObjectId().getId(), // points to slot
			slot.getResourceId()		// copy rid from before
		);
		
		Integer wanx_cnt = (Integer) this.getManagedResource().getAttribute(mc, "Mode");		
		
		// By default nothing is kept. Only mode 1 with LANX .1 in layer 2 lets .3 through.
		String[] footprint = new String[0];

		if(
			wanx_cnt != null &&
			wanx_cnt.intValue() == 1
		){
			String lanx1_oid = slot.getObjectId().getId() + ".1";
			MOID lanx1 = new MOID(
				"no.dravivio.im.AXXEDGE.ethernet.LANX",
				lanx1_oid,	// points to LANX port
				slot.getResourceId()// copy rid from before
			);
			Integer lanx1_layer = (Integer) this.getManagedResource().getAttribute(lanx1, "Layer");
			if(lanx1_layer != null && lanx1_layer.intValue() == 2) {
				footprint = new String[]{".3"};	
			}
		}
		
		// Convert to map
		Map<String, String> accept = new HashMap<String, String>();
		String slot_idx = MOIDUtil.getIndexPart(slot);
		for(int i=0;i<footprint.length;i++) {
			accept.put(slot_idx+footprint[i], "");
		}
		
		// Extract those available in the childs list.
		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		MOID next = null;
		while(iter.hasNext()){
			next = (MOID) iter.next();
			
			if(accept.containsKey(MOIDUtil.getIndexPart(next))) {
				rc.add(next);
			}
		}
		
		return rc;
	}
	


	/**
	 * Keeps only the SMAP instances whose LANX port is in layer 2.
	 */
	private MOIDList removeInvalidInstances_CONNECT_4xFE_SMAP(
		MOID slot,
		MOIDList childs
	){
		ArrayList holder = new ArrayList();
		
		// LANX ports 1 to 4 are checked, and a port in layer 2 admits SMAP suffix i+4. For
		// example, LANX .2 admits .6.
		for(int i=1;i<=4;i++) {
			String lanx_oid = slot.getObjectId().getId() + "." + i;
			MOID lanx = new MOID(
				"no.dravivio.im.AXXEDGE.ethernet.LANX",
				lanx_oid,	// points to LANX port
				slot.getResourceId()// copy rid from before
			);
			Integer lanx_layer = (Integer) this.getManagedResource().getAttribute(lanx, "Layer");
			if(lanx_layer != null && lanx_layer.intValue() == 2) {
				holder.add("." + (i+4));
			}
		}
		
		
		String[] footprint = new String[holder.size()];
		footprint = (String[]) holder.toArray(footprint);
		
		// Convert to map
		Map<String, String> accept = new HashMap<String, String>();
		String slot_idx = MOIDUtil.getIndexPart(slot);
		for(int i=0;i<footprint.length;i++) {
			accept.put(slot_idx+footprint[i], "");
		}
		
		// Extract those available in the childs list.
		MOIDList rc = new MOIDList();
		Iterator iter = childs.iterator();
		MOID next = null;
		while(iter.hasNext()){
			next = (MOID) iter.next();
			
			if(accept.containsKey(MOIDUtil.getIndexPart(next))) {
				rc.add(next);
			}
		}
		
		return rc;
	}	
	
	/**
	 * Splits the list into runs of adjacent MOIDs with the same slot index at position 1. The
	 * input must already be ordered by slot: slots 1,1,2,1 give three groups, [1,1], [2] and [1].
	 * An empty list gives an empty array.
	 */
	private MOIDList[] groupBySlotNumber(MOIDList all) {
		// Result container
		ArrayList holder = new ArrayList();
		
		// Holds current slot number
		int snr = -1;
		int next_snr;
		
		// Temporary container for MOID subsets
		MOIDList tmp = null;
		
		// Split out MOID instances into per-slot elements
		Iterator iter = all.iterator();
		MOID next;
		while(iter.hasNext()) {
			next = (MOID) iter.next();
			next_snr = MOIDUtil.parseIntIndexAt(next, 1);
			if(next_snr != snr) {
				// Store previous slot instance
				if(snr == -1) {
					// First start.
					tmp = new MOIDList();
				}else{
					holder.add(tmp.clone());
					
					// Start on new container
					tmp = new MOIDList();
				}
				
				// Set new slot as active
				snr = next_snr;
			}
			
			tmp.add(next);
			
			// Catches last element
			if(!iter.hasNext()) {
				// No later slot change would store the final run, so it is added here.
				holder.add(tmp);
			}
		}
		
		// Convert to array
		MOIDList[] rc = new MOIDList[holder.size()];
		return (MOIDList[]) holder.toArray(rc);	
	}
	
	/**
	 * Returns 0 when ExpectedModule is missing or reading it fails.
	 */
	private int resolveModuleId(MOID slot) {
		try{
			Integer rc = (Integer) this.getManagedResource().getAttribute(slot, "ExpectedModule");
			
			if(rc == null) {
				return 0;
			}else{
				return rc.intValue();
			}
		}catch(Exception ex) {
			return 0;
		}
	}
}
