/*
 * Finds the WANX mapper beans on an AXXCONNECT resource for a query path. Given a first element
 * with an object id, it reloads that one WANX mapper and returns the children found by a relation
 * query. Without an id, it walks every slot from slotStart to slotEnd. For each slot whose mapper
 * config reports a WANX count, it queries that config's WANX mappers. Results accumulate in the
 * moidList field, which each call replaces.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public class WANXSynchLoader
        extends no.dravivio.im.AXXEDGE.ethernet.WANXSynchLoader {
    private static Category cat = Category.getInstance(
            "im.AXXCONNECT.ethernet.WANXSynchLoader");
    /**
     * Class name of the slot bean queried when no object id is given.
     */
    protected String SLOT_SLOT = "no.dravivio.im.AXXCONNECT.slot.Slot";
    /**
     * Replaced at the start of each call; the method is synchronized because the list lives in
     * this field.
     */
    private MOIDList moidList = new MOIDList();

    public WANXSynchLoader() {
    }

    /**
     * queryMBeans
     *
     * @param query QueryPath
     * @return MOIDList
     */
    public synchronized MOIDList queryMBeans(QueryPath query) {
        // Only the first path element decides which branch runs.
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        moidList = new MOIDList();
        if (sMoid.getObjectId() != null) {
            // Find slot number
            int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
            String indexPart = sMoid.getObjectId().getId().substring(
                    colonIndex + 1);
            String slotPart = indexPart.substring(0, 1);
            String portPart = indexPart.substring(2);
            MOID wanxMoid = new MOID(MAPPER_WANX, MAPPER_WANX_OID + indexPart,
                                     sMoid.getResourceId());
            // The mapper structure is reloaded before the relation query so the query sees current
            // children.
            reloadStructure(wanxMoid, slotPart, portPart);
            try {
                RelationResult[] results = resource.getRelationDB().
                                           queryMBeans(query);
                if (results != null && results.length > 0) {
                    for (int i = 0; i < results.length; i++) {
                        // Only results in the child role are returned, compared
                        // case-insensitively.
                        if (results[i].getRoleName().equalsIgnoreCase("child")) {
                            moidList.add(results[i].getMOID());
                        }
                    }
                }
            } catch (RelationNotFoundException rnfEx) {
                // A missing relation is logged, and the list built so far is returned.
                cat.error("Error when trying to load MOIDs!", rnfEx);
            }

        }// Without an object id, query the WANX mappers of every slot.
        else {
            // Slot beans for the resource are queried before the per-slot loop.
            sMoid = new MOID(SLOT_SLOT, null, sMoid.getResourceId());
            resource.queryMBeans(sMoid);
            // Both slot bounds are included.
            for (int j = slotStart; j <= slotEnd; j++) {
                QueryPathElement[] paths = new QueryPathElement[2];
                MOID confMoid = new MOID(MAPPER_CONFIG, "config:" + j,
                                         resource.getRID());
                paths[0] = new QueryPathElement( (String) null, null,
                                                (String) null, confMoid, null);
                paths[1] = null;
                try {
                    // Slots whose config reports no WANX count are skipped.
                    if (resource.getAttribute(confMoid, ATTR_NUM_WANX, true)!=
                        null) {
                        MOID wanxMoid = new MOID(MAPPER_WANX, null,
                                resource.getRID());
                        MOID mapperMoid = new MOID(MAPPER_CONFIG, "config:" + j,
                                resource.getRID());
                        paths[0] = new QueryPathElement(( String) null, null,
                                                        ( String) null,
                                                        mapperMoid, null);
                        paths[1] = new QueryPathElement(( String) null, null,
                                                        ( String) null,
                                                        wanxMoid, null);
                        // Path is the slot's mapper config followed by any WANX mapper on the same
                        // resource.
                        MOIDList list1 = resource.queryMBeans(
                                (new QueryPath(paths)));
                        if (list1.size() > 0) {
                            moidList.add(list1);
                        }
                    }
                } catch(Exception e) {
                    // A failure on one slot is logged, and the loop moves on to the next slot.
                    cat.error("Error when trying to load WANX MOIDs for slot " + j + "!", e);
                }
            }
        }
        return moidList;
    } // End of query method.
}
