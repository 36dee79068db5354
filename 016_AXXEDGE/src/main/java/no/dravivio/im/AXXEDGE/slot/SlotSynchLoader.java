package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;

/**
 * The query is ignored, and each call returns a new list.
 */
public class SlotSynchLoader extends Loader {
	public MOIDList queryMBeans(QueryPath query) {
		// always returns an empty list, so no slot instances are loaded
		return new MOIDList();
	}
}
