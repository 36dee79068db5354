package no.dravivio.mgt.query_new;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * An instance loader whose MBeans follow from the MBeans of another class of the resource, e.g.
 * one VC12 per E1. The other class is queried (so its own loader runs) and each of its MBeans
 * gives MBeans of this class; for a query of one MBean only those whose index agrees with it in
 * the first {@link #getMaximumIndexCount()} parts are used.
 */
public abstract class BasedOnInstanceLoader extends AbstractInstanceLoader {

    protected abstract String getBasedOnClass();

    /**
     * How many leading index parts the MBeans of this class share with the one they are based on.
     */
    protected abstract int getMaximumIndexCount();

    protected abstract MOIDList generateInstances(MOID basedOn);

    protected MOIDList readSource(QueryPath qp) {
        MOIDList result = new MOIDList();
        MOID query = qp.getQueryPathElements()[0].getElementMOID();
        String wanted = query.getObjectId() == null ? null : MOIDUtil.getIndexPart(query, 1, getMaximumIndexCount());
        QueryPathElement[] e = {new QueryPathElement(null, null, null, new MOID(getBasedOnClass(), null, getRID()), null)};
        for (Object basedObj : getManagedResource().queryMBeans(new QueryPath(e))) {
            MOID based = (MOID) basedObj;
            if (wanted == null || wanted.equals(MOIDUtil.getIndexPart(based, 1, getMaximumIndexCount()))) {
                result.add(generateInstances(based));
            }
        }
        return result;
    }
}
