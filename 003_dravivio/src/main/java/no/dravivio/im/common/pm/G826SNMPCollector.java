/*
 * Collects G.826 performance counters from a managed resource. getData lists the resource's slots,
 * keeps those named in the slot settings, and picks one of four class-to-prefix maps by the
 * interval (15 minutes or 24 hours) and the current-or-history choice. It then walks each slot's
 * relation tree for node classes listed in the 15-minute history map. For each such node it builds
 * a G826 object id from the chosen prefix, the node's object id and an optional history suffix,
 * and reads that object's counters. It can also add the end time of the queried period.
 * isValidQuerySettings and initDynamicIMStructures are hooks that subclasses may override.
 */
package no.dravivio.im.common.pm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import no.dravivio.im.common.TimeElapsed15Min;
import no.dravivio.im.common.TimeElapsed24Hours;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

import org.apache.log4j.Category;

public abstract class G826SNMPCollector extends AbstractCollector {
	/**
	 * Only the generic exception branch of resolveTimeAtts writes to this logger.
	 */
	private static Category cat = Category.getInstance("im.common.pm.G826PMCollector");

	/**
	 * Maps a node class name to the prefix for the current 15-minute period; createPMMoid puts
	 * this prefix at the start of the G826 object id.
	 */
	protected HashMap C15_PMObjClasses_Map = new HashMap();

	/**
	 * Besides giving 15-minute history prefixes, this map's keys decide which node classes count
	 * as PM objects in getPMObjects and getPMObjectClasses, whichever interval is queried.
	 */
	protected HashMap I15_PMObjClasses_Map;

	protected HashMap C24_PMObjClasses_Map;

	protected HashMap I24_PMObjClasses_Map;


	/**
	 * Near-end counters only, used for the classes listed in attributesMap.
	 */
	protected String[] rsAtts;

	/**
	 * Far-end and near-end counters, read for every class without an entry in attributesMap.
	 */
	protected String[] allAtts;

	protected HashMap attributesMap;

	public G826SNMPCollector() {
		// Each WAN channel class gets the same prefix as the VC class of its size, so both kinds
		// of node address the same kind of G826 object.
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.RS", "<RS_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.MS", "<MS_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC3", "<VC3_C15>");
		C15_PMObjClasses_Map
				.put("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel", "<VC3_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.VC4", "<VC4_C15>");
		C15_PMObjClasses_Map
				.put("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel", "<VC4_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC12", "<VC12_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
				"<VC12_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.E1", "<E1_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.RS", "<AXX10_RS_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.MS", "<AXX10_MS_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.VC4", "<AXX10_VC4_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.VC12", "<AXX10_VC12_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.ethernet.WANVC12Channel",
				"<AXX10_VC12_C15>");
		C15_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.E1", "<AXX10_E1_C15>");

		I15_PMObjClasses_Map = new HashMap();
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.RS", "<RS_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.MS", "<MS_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC3", "<VC3_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
				"<VC3_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.VC4", "<VC4_I15>");
		I15_PMObjClasses_Map
				.put("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel", "<VC4_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC12", "<VC12_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
				"<VC12_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.E1", "<E1_I15>");

		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.RS", "<AXX10_RS_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.MS", "<AXX10_MS_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.VC4", "<AXX10_VC4_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.VC12", "<AXX10_VC12_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.ethernet.WANVC12Channel",
				"<AXX10_VC12_I15>");
		I15_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.E1", "<AXX10_E1_I15>");

		C24_PMObjClasses_Map = new HashMap();
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.RS", "<RS_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.MS", "<MS_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC3", "<VC3_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
				"<VC3_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.VC4", "<VC4_C24>");
		C24_PMObjClasses_Map
				.put("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel", "<VC4_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC12", "<VC12_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
				"<VC12_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.E1", "<E1_C24>");

		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.RS", "<AXX10_RS_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.MS", "<AXX10_MS_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.VC4", "<AXX10_VC4_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.VC12", "<AXX10_VC12_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.ethernet.WANVC12Channel",
				"<AXX10_VC12_C24>");
		C24_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.E1", "<AXX10_E1_C24>");

		I24_PMObjClasses_Map = new HashMap();
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.RS", "<RS_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.MS", "<MS_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC3", "<VC3_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
				"<VC3_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.sdh.VC4", "<VC4_I24>");
		I24_PMObjClasses_Map
				.put("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel", "<VC4_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.VC12", "<VC12_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
				"<VC12_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXXEDGE.pdh.E1", "<E1_I24>");

		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.RS", "<AXX10_RS_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.MS", "<AXX10_MS_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.sdh.VC4", "<AXX10_VC4_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.VC12", "<AXX10_VC12_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.ethernet.WANVC12Channel",
				"<AXX10_VC12_I24>");
		I24_PMObjClasses_Map.put("no.dravivio.im.AXX10.pdh.E1", "<AXX10_E1_I24>");




		// The constructor fills all four maps with the same class names, so a node accepted by
		// getPMObjects finds a prefix in whichever map getCollectionContext returns.
		rsAtts = new String[]{"NE_BBE", "NE_ES", "NE_SES", "NE_UAS", "NE_VAL"};
		allAtts = new String[]{"FE_BBE", "FE_ES", "FE_SES", "FE_UAS", "FE_VAL",
				"NE_BBE", "NE_ES", "NE_SES", "NE_UAS", "NE_VAL"};

		//Classes listed here collect only the given subset of G826 attributes,
		//all other classes collect allAtts
		attributesMap = new HashMap();
		// RS nodes of both device families read only the near-end counters.
		attributesMap.put("no.dravivio.im.AXXEDGE.sdh.RS", rsAtts);

		attributesMap.put("no.dravivio.im.AXX10.sdh.RS", rsAtts);

	}

	@Override
	public PMDataCollectorResult getData(PMQuerySettings pqs,
			ManagedResource resource) {

		// Read in all the data for the structure of IQ.
		MOIDList slots = querySlotMoids(resource);
		// Runs before slot filtering and object lookup; the base version does nothing.
		initDynamicIMStructures(resource);

		// Remove unwanted slots from list of slots
		slots = resloveSlotSettings(pqs, slots);

		// The class settings must be G826QueryClassSettings, or this cast throws
		// ClassCastException.
		G826QueryClassSettings gqs = (G826QueryClassSettings) pqs.getClassSettings();

		// Find the collecion context, ie. the collection time interval and real vs history
		HashMap cntx = getCollectionContext(gqs);

		// A suffix is added only for 15-minute history; for example interval 0 and history 3 give
		// ".3". Current periods and 24-hour history get no suffix and differ only by their prefix.
		String index = "";
		if (gqs.getHistory() != 0) {
			if (gqs.getInterval() == 0) {
				index = "." + gqs.getHistory();
			}
		}

		PMDataCollectorResult res = new PMDataCollectorResult();
		// When a subclass rejects the settings, an empty result is returned and no time attributes
		// are added.
		if (isValidQuerySettings(gqs)) {
			// Get the G826Objects
			for (int i = 0; i < slots.size(); i++) {
				PMMOID[] pmObjs = getPMObjects(slots.getMOID(i), resource, res);
				for (int j = 0; j < pmObjs.length; j++) {
					// Get the attributes 
					res = getAttributes(cntx, pmObjs[j], index, resource, res);

				}
			}
			

			// The time attributes are resolved once, after the counters of all objects have been
			// read.
			if (gqs.includeTimeAtts()) {
				resolveTimeAtts(res, gqs, resource);
			}
		}
		return res;
	}

	/**
	 * The basic G826 collector accepts all query class settings. Sub classes
	 * are allowed to impose further checks on the validity of the query class
	 * settings.
	 * @param gqs The query class setting to check
	 * @return <code>true</code> or <code>false</code> whether of not the query class settings is valid.
	 */
	protected boolean isValidQuerySettings(G826QueryClassSettings gqs) {

		return true;

	}

	@Override
	protected MOIDList querySlotMoids(ManagedResource resource) {
		// A query pattern with a null object id, covering slot objects of this resource.
		MOID slot = new MOID("no.dravivio.im.AXXEDGE.slot.Slot", null, resource
				.getRID());
		return resource.queryMBeans(slot);
	}

	protected void initDynamicIMStructures(ManagedResource resource) {

	}

	@Override
	protected MOIDList resloveSlotSettings(PMQuerySettings pqs, MOIDList allSlots) {
		PMQuerySlotSettings[] slotSettings = pqs.getSlotSettings();
		// With no slot settings, every slot is kept in the order the query returned it.
		if (slotSettings == null || slotSettings.length == 0) {
			return allSlots;
		} else {

			// Each slot's object id must end in ":n", with n from 1 to the number of slots. The
			// slot is stored at index n-1, so "…:3" goes to index 2. A non-numeric suffix throws
			// NumberFormatException, and n out of range throws ArrayIndexOutOfBoundsException.
			MOID[] sortedSlots = new MOID[allSlots.size()];
			for (int i = 0; i < allSlots.size(); i++) {
				String oid = allSlots.getMOID(i).getObjectId().toString();
				oid = oid.substring(oid.indexOf(":") + 1);
				int sn = Integer.parseInt(oid);
				sortedSlots[sn - 1] = allSlots.getMOID(i);
			}
			MOIDList retval = new MOIDList();
			// The output follows the order of the slot settings. A repeated slot number adds that
			// slot twice, and a number with no matching slot adds null.
			for (int i = 0; i < slotSettings.length; i++) {
				int sn = slotSettings[i].getSlotNumber();
				retval.add(sortedSlots[sn - 1]);
			}

			return retval;
		}
	}

	@Override
	protected PMMOID[] getPMObjects(MOID slot, ManagedResource resouce,
			PMDataCollectorResult res) {
		ArrayList retval = new ArrayList();
		
		// The relation tree comes from the inherited getRelationTree and holds the nodes reachable
		// from the slot.
		MOIDList wholeRelationTree = getRelationTree(slot, resouce);
		for (int i = 0; i < wholeRelationTree.size(); i++) {
			MOID child = wholeRelationTree.getMOID(i);
			// Membership is tested against the 15-minute history map even for 24-hour or current
			// queries; the maps share their keys, so any of them would select the same nodes.
			if (I15_PMObjClasses_Map.get(child.getClassname()) != null) {
				retval.add(new PMMOID(child));
			}

		}
		

		PMMOID[] pmMoids = new PMMOID[retval.size()];
		// The array is sized to the list, so toArray fills and returns that same array.
		return (PMMOID[]) retval.toArray(pmMoids);
	}

	private PMDataCollectorResult getAttributes(HashMap contextMap,
			PMMOID pmMoidHolder, String index, ManagedResource resource,
			PMDataCollectorResult res) {

		String cn = pmMoidHolder.getPmMoid().getClassname();
		// A class-specific subset overrides the full attribute list.
		String[] attributes = (String[]) attributesMap.get(cn);
		if (attributes == null) {
			attributes = allAtts;
		}

		

		MOID pmMoid = createPMMoid(pmMoidHolder.getPmMoid(), contextMap, index,
				resource);
		AttributeList list = resource.getAttributes(pmMoid, attributes);
		// Counters are stored under the report MOID of the holder, not under the G826 object that
		// was read.
		res.putResult(pmMoidHolder.getReportMoid(), list);

		return res;

	}

	protected MOID createPMMoid(MOID nodeMoid, HashMap contextMap, String index,
			ManagedResource resource) {
		StringBuffer oidBuffer = new StringBuffer();
		String cn = nodeMoid.getClassname();
		// Builds the id from the prefix, then the node's object id, then the suffix. For example,
		// a VC4 node with id X, queried as 15-minute history 2, gives "<VC4_I15>" + X + ".2".
		oidBuffer.append(contextMap.get(cn));
		oidBuffer.append(nodeMoid.getObjectId().toString());
		oidBuffer.append(index);

		return new MOID("no.dravivio.im.AXXCOMMON.pm.G826", oidBuffer.toString(),resource.getRID());
	}

	/**
	 *  Given the query class settings, return the HashMap for the objects and attributes to collect. 
	 */
	protected HashMap getCollectionContext(G826QueryClassSettings gqs) {

		// Any nonzero interval is treated as the 24-hour set, and any nonzero history as a history
		// period.
		if (gqs.getInterval() == 0) {
			// 15 min set  
			if (gqs.getHistory() == 0) {
				// Current time period:
				return C15_PMObjClasses_Map;
			} else {
				// History set:
				return I15_PMObjClasses_Map;
			}
		} else {
			// 24 hour set
			if (gqs.getHistory() == 0) {
				// Current time period
				return C24_PMObjClasses_Map;
			} else {
				// History set
				return I24_PMObjClasses_Map;
			}
		}
	}

	/**
	 * Reads the period start and elapsed times from the G826 helper object and
	 * stores the end time of the queried period as the "G826_ENDTIME" info
	 * attribute. Failures are stored as the "ERROR" info attribute.
	 */
	protected void resolveTimeAtts(PMDataCollectorResult res,
			G826QueryClassSettings gqs, ManagedResource resource) {
		try {
			MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons",
					"helper", resource
					.getRID());
			// All four values are fetched in one call, although each branch uses only two of them.
			String[] attributes = new String[]{"StartTime15Min", "Elapsed15Min",
					"StartTime24h", "Elapsed24h"};
			AttributeList list = resource.getAttributes(helper, attributes);

			Date endTime = null;
			if (gqs.getInterval() == 0) {
				Date current = (Date) list.getAttribute("StartTime15Min").getValue();
				if (gqs.getHistory() == 0) {
					TimeElapsed15Min elapsed = (TimeElapsed15Min) list.getAttribute(
							"Elapsed15Min").getValue();

					// The current period ends at its start plus the elapsed seconds. For example,
					// a start of 10:00 with 420 seconds elapsed gives 10:07.
					endTime = new Date(current.getTime() + 1000 * elapsed.getTime());
				} else {
					// History 1 ends where the current period starts, and each further step goes
					// back one period. For example, history 3 ends 30 minutes before the current
					// 15-minute start.
					int offset = gqs.getHistory() - 1; // history 0 is the current period
					endTime = new Date(current.getTime() - 15 * 60000 * offset);
				}
			} else {
				Date current = (Date) list.getAttribute("StartTime24h").getValue();
				if (gqs.getHistory() == 0) {
					TimeElapsed24Hours elapsed = (TimeElapsed24Hours) list
							.getAttribute("Elapsed24h").getValue();

					endTime = new Date(current.getTime() + 1000 * elapsed.getTime());
				} else {
					int offset = gqs.getHistory() - 1; // history 0 is the current period
					// For example, history 2 ends 24 hours before the current 24-hour period
					// starts.
					endTime = new Date(current.getTime() - 24 * 3600000 * offset);
				}
			}
			res.putInfoAttribute("G826_ENDTIME", endTime);
		} catch (ClassCastException ex) {
			res.putInfoAttribute("ERROR", ex);
		} catch (Exception ex) {
			// Any other failure is logged and then stored, so the counters already collected are
			// still returned.
			cat.error("resolveTimeAtts caught "+ex.getClass().getName(), ex);
			res.putInfoAttribute("ERROR", ex);
			
		}
	}

	@Override
	protected HashMap getPMObjectClasses() {
		// Returns the same map that getPMObjects uses to select nodes.
		return I15_PMObjClasses_Map;
	}



}
