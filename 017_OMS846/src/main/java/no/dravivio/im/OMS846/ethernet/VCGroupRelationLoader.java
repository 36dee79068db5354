/*
 * Loads the relations of a VC group from the network element and sorts them. When the group's LCAS
 * operational mode reads 4, it deletes the relations stored in the database and returns only the
 * first sorted relation.
 */
package no.dravivio.im.OMS846.ethernet;

import java.util.Collections;
import java.util.Iterator;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;

import org.apache.log4j.Category;

public class VCGroupRelationLoader extends GenericRelationLoader {
	private static Category cat = Category.getInstance("im.OMS846.ethernet.VCGroupRelationLoader");
	@Override
	protected MOIDList readFromNE(MOID fci, QueryPathElement []qp_elems) {
		MOIDList l = super.readFromNE(fci, qp_elems);
		// Sorting makes the relation kept in the single-VC case the same on every read.
		Collections.sort(l);
		// For a single VC without VCAT, keep only the first relation
		if (l.size() > 0 && isSingleVCNoVCat(fci)) {
			// Any stored relation that fails to delete is logged and skipped, so the rest are
			// still removed.
			deleteRelations(fci, readFromDB(fci));
			MOID m = l.removeMOID(0);
			l = new MOIDList(new MOID[]{m});
		}
		return l;
	}
	private void deleteRelations(MOID fci, MOIDList l) {
		for (Iterator i = l.iterator(); i.hasNext();) {
			try {
				deleteRelation(fci, (MOID) i.next());
			} catch (Exception e) {
				cat.warn("Deleting vcgroup relation", e);
			}
		}
	}
	private boolean isSingleVCNoVCat(MOID vcgMoid) {
		try {
			MOID lcas = (MOID) getManagedResource().getAttribute(vcgMoid, "LCAS");
			Integer i = (Integer) getManagedResource().getAttribute(lcas, "LcasOperationalMode");
			// Any failure to read LCAS or its mode returns false, which keeps every relation.
			return i.intValue() == 4;
		} catch (Exception e) {
			cat.warn("Unable to get LcasOperationalMode", e);
			return false;
		}
	}
}
