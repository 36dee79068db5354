/*
 * Builds the PDHPort instance list by reading E1 and E3 instances from the network element and
 * renaming each one with the same index under this loader's class.
 */
package no.dravivio.im.AXXEDGE.pdh;

import java.util.Iterator;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

public class PDHPortInstanceLoader extends GenericInstanceLoader {
	@Override
	protected MOIDList readFromNE(String cn, QueryPath qp) {
		// The requested class name cn is not used; the E1 results are merged first, then the E3
		// results.
		MOIDList ne_res = new MOIDList();
		ne_res.add(super.readFromNE("no.dravivio.im.AXXEDGE.pdh.E1", qp));
		ne_res.add(super.readFromNE("no.dravivio.im.AXXEDGE.pdh.E3", qp));

		// Remap E1 and E3 instances to PDHPort objects.
		MOIDList rc = new MOIDList();
		Iterator iter = ne_res.iterator();
		while (iter.hasNext()) {
			MOID next = (MOID) iter.next();
			String idx = MOIDUtil.getIndexPart(next);
			// If the index part is 2.3, the new id is pdh:2.3 on this loader's resource id.
			MOID overridden = new MOID(getClassName(), "pdh:" + idx, getRID());
			rc.add(overridden);
		}

		return rc;
	}
}
