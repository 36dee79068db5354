/*
 * Runs the inherited relation query only when the first path element's MOID is among the instances
 * the managed resource returns for that element's class and resource id; otherwise it returns an
 * empty list.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericRelationLoader;

public class GenericRelationLoaderCheckParent extends GenericRelationLoader {

	@Override
	public MOIDList queryMBeans(QueryPath qp) {
		MOID element= qp.getQueryPathElements()[0].getElementMOID();
		MOID type = new MOID(element.getClassname(), null, element.getResourceId());
		MOIDList parents = getManagedResource().queryMBeans(type);
		
		if (parents.contains(element)) {
			return super.queryMBeans(qp);
		} else {
			return new MOIDList();
		}
	}
	
}
