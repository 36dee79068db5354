package no.dravivio.mgt.query;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

/**
 * Answers the queries no other loader of the resource answers, from what the resource holds: a
 * query of one element from its MBeans, a longer path (or one element naming a relation: the
 * MBeans related to its MBeans through it) through its relations.
 */
public class DefaultLoader extends Loader {

    private static final Logger log = Logger.getLogger();

    public DefaultLoader(ManagedResource resource) {
        setResource(resource);
    }

    @Override
    public boolean matches(QueryPath path) {
        return true;
    }

    public MOIDList queryMBeans(QueryPath query) {
        QueryPathElement[] e = query.getQueryPathElements();
        MOIDList result = new MOIDList();
        if (e.length == 1 && !e[0].namesRelation()) {
            MOID m = e[0].getElementMOID();
            for (Object foundObj : resource.getContainerDB().find(m, query)) {
                MOID found = (MOID) foundObj;
                if (e[0].matches(found) || e[0].includeSubclasses()) {
                    result.add(found);
                }
            }
            return result;
        }
        try {
            RelationResult[] r = resource.getRelationDB().queryMBeans(query);
            for (int i = 0; i < r.length; i++) {
                result.add(r[i].getMOID());
            }
        } catch (RelationNotFoundException ex) {
            log.debug("Nothing on path " + query.toPath(), ex);
        }
        return result;
    }
}
