/*
 * Reads relations from the network element through the generic loader, then keeps only objects
 * whose object id ends with a dot plus the index part of fci. For example, index "7" keeps ids
 * ending in ".7". When fci has no index part, the unfiltered list is returned.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;

public class EthernetServiceRelationLoader extends GenericRelationLoader {

	protected MOIDList readFromNE(MOID fci, QueryPathElement[] qp_elems) {
		MOIDList all = super.readFromNE(fci, qp_elems);
		String idx = MOIDUtil.getIndexPart(fci);
		String end_idx = idx == null ? null : "." + idx;
		if(end_idx != null) {
			MOIDList filtered = new MOIDList();

			for (int i = 0; i < all.size(); i++) {
				MOID m = all.getMOID(i);
				if(m.getObjectId().getId().endsWith(end_idx)) {
					filtered.add(m);
				}
			}
			return filtered;			
		} else {
			return all;
		}	
	}
}
