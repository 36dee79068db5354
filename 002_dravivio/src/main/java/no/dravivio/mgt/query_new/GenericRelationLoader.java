package no.dravivio.mgt.query_new;

import no.dravivio.common.Logger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.RelationNotFoundException;

/**
 * A relation loader that relates an MBean of the from class to the MBeans of the to class the NE
 * has below it (those whose index starts with its index), and answers the path with its children.
 */
public class GenericRelationLoader extends AbstractRelationLoader {

    private static final Logger log = Logger.getLogger();

    public MOIDList queryMBeans(QueryPath qp) {
        QueryPathElement[] elements = qp.getQueryPathElements();
        MOID fci = elements[0].getElementMOID();
        if (!validFromClassState(fci)) {
            return new MOIDList();
        }
        QueryPathElement to = new QueryPathElement();
        to.setElementMOID(new MOID(getToClass(), null, getRID()));
        createContextFilter(fci, to);
        MOIDList ne = readFromNE(fci, new QueryPathElement[]{to});
        createMissingRelations(fci, ne, readFromDB(fci));
        MOIDList result = new MOIDList();
        for (Object childObj : getChildren(fci)) {
            MOID child = (MOID) childObj;
            if (elements.length < 2 || elements[1].matches(child)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Whether the MBean is in a state to have children; true by default.
     */
    protected boolean validFromClassState(MOID fc) {
        return true;
    }

    /**
     * Limits the query element to the MBeans below the from MBean: its index as index filter;
     * none when the relation's attribute "ContextFilter" is "false" (all MBeans of the to class,
     * for a loader that picks the children itself).
     */
    protected void createContextFilter(MOID fci, QueryPathElement qpe) {
        AttributeList atts = getAttributes();
        if (atts != null && "false".equals(String.valueOf(atts.getValue("ContextFilter")))) {
            return;
        }
        AttributeList filter = new AttributeList();
        filter.add(QueryPathElement.CONTEXT_FILTER, MOIDUtil.getIndexPart(fci));
        qpe.setAttributeList(filter);
    }

    /**
     * The MBeans the NE has for the query elements.
     */
    protected MOIDList readFromNE(MOID fci, QueryPathElement[] elements) {
        return getManagedResource().queryMBeans(new QueryPath(elements));
    }

    /**
     * The children the from MBean has now.
     */
    protected MOIDList readFromDB(MOID fci) {
        return getChildren(fci);
    }

    /**
     * Relates the from MBean to the NE's MBeans it is not related to yet, and drops its relations
     * to MBeans the NE no longer has.
     */
    protected void createMissingRelations(MOID fc, MOIDList neInstances, MOIDList relInstances) {
        for (Object mObj : neInstances) {
            MOID m = (MOID) mObj;
            if (!relInstances.contains(m)) {
                try {
                    createRelation(fc, m);
                } catch (InvalidRelationIdException e) {
                    log.debug("Relation exists: " + fc + " - " + m, e);
                }
            }
        }
        for (Object mObj : relInstances) {
            MOID m = (MOID) mObj;
            if (!neInstances.contains(m)) {
                try {
                    getRelationDB().removeRelation(createRelationId(fc, m));
                } catch (RelationNotFoundException e) {
                    log.debug("No relation " + fc + " - " + m, e);
                }
            }
        }
    }
}
