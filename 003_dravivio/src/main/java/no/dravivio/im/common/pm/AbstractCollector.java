/*
 * Shared helpers for PM collectors that find slot MOIDs on a managed resource, walk the
 * parent/child relation tree under a slot, and pick or order MOIDs. Subclasses implement getData
 * and combine querySlotMoids, resloveSlotSettings and getPMObjects. getPMObjects depends on the
 * getPMObjectClasses hook to decide which classes in the tree count as PM objects. Slot numbers
 * are read from the text after the first colon of a MOID's object id.
 */
package no.dravivio.im.common.pm;

import java.util.HashMap;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * Abstract class with common low-level collector functions
 */
public abstract class AbstractCollector implements CollectorConstants {

	/* Class logger */
	private static Category cat =
		Category.getInstance("im.common.pm.AbstractCollector");

	/* Default relation type */
	protected final String REL_TYPE = "AXXRelation";
	/* Default parent role */
	protected final String PARENT_ROLE = "parent";
	/* Default child role */
	protected final String CHILD_ROLE = "child";

	abstract public PMDataCollectorResult getData(
		PMQuerySettings pqs,
		ManagedResource mr)
		throws PMDataException;

	protected MOIDList querySlotMoids(ManagedResource resource) {
		MOID slot = new MOID(SLOT_CLASS, null, resource.getRID());
		return resource.queryMBeans(slot);
	}

	protected PMMOID[] getPMObjects(
		MOID slot,
		ManagedResource resouce,
		PMDataCollectorResult res) {

		PMMOIDList retval = new PMMOIDList();
		MOIDList wholeRelationTree = getRelationTree(slot, resouce);
		for (int i = 0; i < wholeRelationTree.size(); i++) {
			MOID child = wholeRelationTree.getMOID(i);
			// Only tree members whose class name maps to a non-null value in getPMObjectClasses
			// are kept, so a subclass must override that hook with a map keyed by class name.
			if (getPMObjectClasses().get(child.getClassname()) != null)
				retval.add(new PMMOID(child));
		}

		return retval.toPMMOIDArray();
	}

	protected MOIDList resloveSlotSettings(
		PMQuerySettings pqs,
		MOIDList allSlots) {

		PMQuerySlotSettings[] slotSettings = pqs.getSlotSettings();
		// With no slot selection, every slot is returned in its given order.
		if (slotSettings == null || slotSettings.length == 0)
			return allSlots;

		// Place each slot at the index given by its slot number
		MOID[] sortedSlots = new MOID[allSlots.size()];
		for (int i = 0; i < allSlots.size(); i++) {
			String oid = allSlots.getMOID(i).getObjectId().toString();
			oid = oid.substring(oid.indexOf(":") + 1);
			int sn = (Integer.parseInt(oid));
			// Slot numbers must run from 1 to the slot count: an id ending in ":3" lands at index
			// 2, and a number above the count throws ArrayIndexOutOfBoundsException.
			sortedSlots[sn - 1] = allSlots.getMOID(i);
		}

		MOIDList retval = new MOIDList();
		// Output follows the order of the settings, so a repeated slot number appears twice and a
		// number with no matching slot adds null.
		for (int i = 0; i < slotSettings.length; i++) {
			int sn = slotSettings[i].getSlotNumber();
			retval.add(sortedSlots[sn - 1]);
		}

		return retval;
	}

	protected MOIDList getChildren(MOID topMoid, ManagedResource mres) {
		MOIDList retval = new MOIDList();
		try {
			RelationResult[] results =
				mres.getRelationDB().getReferencedMBeans(
					REL_TYPE,
					PARENT_ROLE,
					topMoid,
					CHILD_ROLE,
					"*");

			if (results != null && results.length > 0) {
				for (int i = 0; i < results.length; i++)
					retval.add(results[i].getMOID());
			}

		} catch (RelationNotFoundException rnfEx) {
			// Entries are added only after the lookup succeeds, so a missing relation is logged
			// and an empty list is returned.
			cat.error("Error when trying to retrieve MOIDs!", rnfEx);
		}
		return retval;
	}

	protected MOIDList getRelationTree(MOID topMoid, ManagedResource mres) {
		MOIDList retval = new MOIDList();

		try {
			RelationResult[] results =
				mres.getRelationDB().getReferencedMBeans(
					REL_TYPE,
					PARENT_ROLE,
					topMoid,
					CHILD_ROLE,
					"*");

			if (results != null && results.length > 0) {
				// The walk is depth-first and adds each child's subtree before topMoid, so a slot
				// S with children A (holding A1) and B yields A1, A, B, S.
				for (int i = 0; i < results.length; i++) {
					MOIDList grandChilds =
						getRelationTree(results[i].getMOID(), mres);
					retval.add(grandChilds);
				}
			}
		} catch (RelationNotFoundException rnfEx) {
			cat.error("Error when trying to retrieve MOIDs!", rnfEx);
		}

		// topMoid is added even when the relation lookup failed, so the result always holds at
		// least the starting MOID.
		retval.add(topMoid);
		return retval;
	}

	// --------------------- Protected methods to be overrided ----------------//

	protected HashMap getPMObjectClasses() {
		return null;
	}

	protected int getSlotNr(MOID slotMoid) {
		String oid = slotMoid.getObjectId().toString();
		oid = oid.substring(oid.indexOf(":") + 1);
		// With no colon indexOf gives -1, so the whole id is parsed; non-numeric text throws
		// NumberFormatException.
		return (Integer.parseInt(oid));
	}

	protected String getSlotNrAsString(MOID slotMoid) {
		String slotNr = slotMoid.getObjectId().toString();
		int idx = slotNr.indexOf(":");
		return slotNr.substring(idx + 1);
	}
}
