package no.dravivio.im.AXXEDGE.sdh;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * This class is a Loader for the TUG3 class. It will handle what kind of
 * structure should be created below the TUG3.<br>
 * Following MO's will be created: <br>
 * nothing - If structure equals unstructured, TU3 - if structure equals
 * tu3tocrossconnect, TUG2s with TU12s -
 * if structure equals tu12x21
 * 
 * @see Loader
 * 
 */
public class Tug3SynchLoader extends Loader {

    /**
     * Structure attribute values handled by this loader. Any other value falls to the default
     * branches.
     */
    private static final int UNSTRUCTURED = 1;

    private static final int TU3_TO_XC = 2;

    private static final int TU12X21 = 3;

    private static Category cat = Category
            .getInstance("im.AXXEDGE.sdh.TUG3SynchLoader");

    /**
     * Classname of TUG3 MO
     */
    private static final String SDH_TUG3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TUG3";

    /**
     * Classname of TU3 MO
     */
    private static final String SDH_TU3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU3";

    /**
     * Classname of TUG2 MO
     */
    private static final String SDH_TUG2_CLASS = "no.dravivio.im.AXXEDGE.sdh.TUG2";

    /**
     * Classname of TU12 MO
     */
    private static final String SDH_TU12_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU12";

    /**
     * Object id prefix of TUG3 MO
     */
    private static final String SDH_TUG3_OID = "tug3:";

    /**
     * Object id prefix of TU3 MO
     */
    private static final String SDH_TU3_OID = "tu3:";

    /**
     * Object id prefix of TUG2 MO
     */
    private static final String SDH_TUG2_OID = "tug2:";

    /**
     * Object id prefix of TU12 MO
     */
    private static final String SDH_TU12_OID = "tu12:";

    /**
     * Structure attribute.
     */
    private static final String ATTR_STRUCTURE = "Structure";

    /**
     * Creates a <code>TUG3Loader</code> and calls the
     * <code>init()</code>
     * method.
     */
    public Tug3SynchLoader() {
        init();
    }

    /**
     * Returns true when load() should rebuild the TUG3's children. Returns false when they already
     * exist or should be absent. Leftover children of an unstructured TUG3 are unloaded here.
     */
    public boolean loadStructure(MOID moid) {
        int lastIndex = moid.getObjectId().getId().lastIndexOf(":");
        String SPCBKLM = moid.getObjectId().getId().substring(lastIndex + 1);
        // The id after the last ':' must have at least 9 characters. The seventh TUG2, "p.7.0" for
        // the first nine characters p, marks that the TU12x21 tree exists. It is the last TUG2
        // that loadTu12x21 creates.
        String tug2SPCBKLM = SPCBKLM.substring(0, 9) + ".7.0";
        Integer ival = null;
        try {
            ival = (Integer) resource
                    .getAttribute(moid, ATTR_STRUCTURE, true); // query it
            boolean missing;
            switch (ival.intValue()) {
            case UNSTRUCTURED:
                // Either a TU3 or the seventh TUG2 means children from an earlier structure
                // remain. Both branches return false because nothing is to be loaded.
                if (foundInstance(SDH_TU3_CLASS, SDH_TU3_OID + SPCBKLM)
                        || foundInstance(SDH_TUG2_CLASS, SDH_TUG2_OID
                                + tug2SPCBKLM)) {
                    unload(moid);
                    return false;
                } else
                    return false;
            case TU3_TO_XC:
                // load structure if it doesn't exists
                return !foundInstance(SDH_TU3_CLASS, SDH_TU3_OID + SPCBKLM);
            case TU12X21:
                missing = !foundInstance(SDH_TUG2_CLASS, SDH_TUG2_OID
                        + tug2SPCBKLM);
                // load if not found...
                return missing;
            // Unknown values go to load(), which only unloads and logs them.
            default:
                // ignore it,
                return true;
            }
        } catch (RemoteException re) {
            // the attribute is conditional, so force it to check the
            // structure..
            return true;
        }
    }

    /**
     * Synchronized, so a check-and-load on this loader cannot interleave with another query on it.
     */
    public synchronized MOIDList queryMBeans(QueryPath query) {

        // Single-element paths are answered from the container database after a refresh. Longer
        // paths trigger loading of the TUG3 and are answered from the relation database.
        MOID tugMoid = (query.getQueryPathElements()[0]).getElementMOID();
        if (query.getQueryPathElements().length == 1) {

            QueryPathElement[] paths = new QueryPathElement[2];
            MOID[] moids = new MOID[1];
            // A null object id means every TUG3 of the resource.
            if (tugMoid.getObjectId() == null) {
                //Wildcard query
                //Get all TUG3 detailing the Structure.

                paths = new QueryPathElement[1];
                moids[0] = new MOID(SDH_TUG3_CLASS, null, resource.getRID());
                paths[0] = new QueryPathElement(null, null, null, moids[0],
                        null);
                MOIDList list = resource.queryMBeans(new QueryPath(paths));
                //For each TUG3 start a query to retreive the Structure attribute
                if (list.size() > 0) {
                    paths = new QueryPathElement[2];
                    for (int i = 0; i < list.size(); i++) {
                        moids[0] = (MOID) list.get(i);
                        paths[0] = new QueryPathElement(null, null, null,
                                moids[0], null);
                        paths[1] = new AnyElement();
                        // A two-element query (this TUG3, any child) is the form that the
                        // longer-path branch below handles by loading the children.
                        resource.queryMBeans(new QueryPath(paths));
                    }
                }
            } else {
                //Query current TUG3
                int lastIndex = tugMoid.getObjectId().getId().indexOf(":");
                String SPCBKLM = tugMoid.getObjectId().getId().substring(
                        lastIndex + 1);
                // Maps a TUG3, TUG2 or TU12 id to its TUG3. The first nine characters p give
                // "p.0.0".
                SPCBKLM = SPCBKLM.substring(0, 9) + ".0.0";

                MOID tug3Moid = new MOID(SDH_TUG3_CLASS, SDH_TUG3_OID + SPCBKLM,
                        resource.getRID());

                paths = new QueryPathElement[1];
                moids[0] = tug3Moid;
                paths[0] = new QueryPathElement(null, null, null, moids[0],
                        null);

                MOIDList list = resource.queryMBeans(new QueryPath(paths));
                //For each TUG3 start a query to retreive the Structure attribute
                if (list.size() > 0) {
                    paths = new QueryPathElement[2];
                    for (int i = 0; i < list.size(); i++) {
                        moids[0] = (MOID) list.get(i);
                        paths[0] = new QueryPathElement(null, null, null,
                                moids[0], null);
                        paths[1] = new AnyElement();
                        resource.queryMBeans(new QueryPath(paths));
                    }
                }
            }
            // Returns matches for the original MOID, not for the derived TUG3.
            return resource.getContainerDB().find(tugMoid,
                    (QueryExp) null);
        }
        //continue if it contains a query
        int lastIndex = tugMoid.getObjectId().getId().lastIndexOf(":");
        String SPCBKLM = tugMoid.getObjectId().getId().substring(lastIndex + 1);
        // Same mapping to the parent TUG3 as above, but taken after the last ':'.
        SPCBKLM = SPCBKLM.substring(0, 9) + ".0.0";

        MOID tug3Moid = new MOID(SDH_TUG3_CLASS, SDH_TUG3_OID + SPCBKLM,
                resource.getRID());

        if (loadStructure(tug3Moid)) {
            load(tug3Moid);
        }

        MOIDList moidList = new MOIDList();
        try {
            RelationResult[] results = resource.getRelationDB().queryMBeans(
                    query);

            // On RelationNotFoundException the error is logged, and whatever was collected,
            // possibly nothing, is returned.
            if (results != null && results.length > 0)
                for (int i = 0; i < results.length; i++)
                    moidList.add(results[i].getMOID());
        } catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }

        return moidList;
    }

    /**
     * Initiates the <code>TUG3Loader</code>. It registers the left and right
     * classPatterns.
     */
    public void init() {
        // The pairs mirror the containment built by load: TUG3 holds TUG2 or TU3, and TUG2 holds
        // TU12.
        registerPattern(SDH_TUG3_CLASS, SDH_TUG2_CLASS);

        registerPattern(SDH_TUG2_CLASS, SDH_TU12_CLASS);
        registerPattern(SDH_TUG3_CLASS, SDH_TU3_CLASS);
        registerPattern(SDH_TUG3_CLASS, null);
        registerPattern(SDH_TUG2_CLASS, null);
        registerPattern(SDH_TUG2_CLASS);
        registerPattern(SDH_TU3_CLASS);
        registerPattern(SDH_TU12_CLASS);
    }

    /**
     * Contruct the instance containment hierarchy, based on the structure
     * value.
     * 
     * @param tug3Moid
     *            the MOID to load
     */

    public void load(MOID tug3Moid) {
        //Assumed it's a SNMPResource...
        SnmpResource snmpResource = null;
        try {
            // On a cast failure, the error is logged and existing children are left untouched.
            snmpResource = (SnmpResource) resource;
        } catch (ClassCastException ex) {
            cat.error("ManagedResource was not SNMPResource....", ex);
            return;
        }
        // The attribute is read before unloading. A RemoteException, caught at the end, therefore
        // removes nothing.
        try {
            //get the structure attribute, and create children - if any...
            Integer structValue = (Integer) snmpResource.getAttribute(
                    tug3Moid, ATTR_STRUCTURE, true);
            //unload any previous structure within the TUG3
            unload(tug3Moid);

            switch (structValue.intValue()) {
            case UNSTRUCTURED:
                if (cat.isDebugEnabled())
                    cat.debug("Setting tug3-structure to unStructured for Mo "
                            + tug3Moid.toString());
                //unstructured will leave this empty...
                break;
            case TU3_TO_XC:
                if (cat.isDebugEnabled())
                    cat.debug("Setting tug3-structure to tu3ToCrossConnect for Mo "
                            + tug3Moid.toString());
                //create a child Mo TU3
                loadTu3ToCrossConnect(tug3Moid);
                break;
            case TU12X21:
                if (cat.isDebugEnabled())
                    cat.debug("Setting tug3-structure to tu12x21 for Mo "
                            + tug3Moid.toString());
                //create 7 child TUG2s, each with 3 TU12s
                loadTu12x21(tug3Moid);
                break;
            default:
                if (cat.isDebugEnabled())
                    cat.debug("Unknown tug3-structure:"
                            + structValue.intValue() + ", for Mo "
                            + tug3Moid.toString());
                //reserved values ignored for now...
            }
        } catch (RemoteException re) {
        }

    }

    /**
     * Helper method. unloads the previous structure under the tug3 mo.
     * 
     * @param tug3Moid
     *            the MOID of the tug3 to unload
     */
    private void unload(MOID tug3Moid) {
        SnmpResource snmpResource = (SnmpResource) resource;
        // unload TU12 on case it's not the first synch...
        //log the items that failed to unload...
        HashMap fail_log = null;
        MOIDList children = getSubtree(tug3Moid, false);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            MOID item = (MOID) iter.next();
            // Each child is handled on its own. A failure is recorded and the loop goes on with
            // the remaining children.
            try {
                resource.getContainerDB().delete(item);
                // also remove relations
                RelationResult[] results = snmpResource.getRelationDB()
                        .getReferencedMBeans("AXXRelation", "*", item, "*", "*");
                for (int r = 0; r < results.length; r++) {
                    snmpResource.getRelationDB().removeRelation(
                            results[r].getRelationId());
                }
            } catch (Exception ex) {
                if (fail_log == null)
                    fail_log = new HashMap();
                fail_log.put(item, ex);
            }
        }
        // All failures go into one error entry, with class, message and stack trace for each.
        if (fail_log != null) {
            StringBuffer error_buffer = new StringBuffer(
                    "TUG3Loader failed to unload the structure:\n");
            Set keySet = fail_log.keySet();
            Iterator keyIter = keySet.iterator();
            while (keyIter.hasNext()) {
                MOID key = (MOID) keyIter.next();
                Exception ex = (Exception) fail_log.get(key);
                error_buffer.append(key.toString()).append(
                        " was not deleted!\n");
                error_buffer.append("Caught ").append(
                        ex.getClass().getName()).append(" during delete.\n");
                error_buffer.append("Message: ").append(ex.getMessage());
                error_buffer.append("StackTrace:\n");
                StringWriter out = new StringWriter();
                PrintWriter stream = new PrintWriter(out, true);
                ex.printStackTrace(stream);
                error_buffer.append(out.getBuffer().toString()).append("\n\n");
            }
            cat.error(error_buffer);
        }
    }

    /**
     * Helper method. Creates TU3 under the provided Mo. Also creates a relation
     * from the tug3 to the TU3.
     * 
     * @param tug3Moid
     *            the MOID of the parent tug3
     */
    private void loadTu3ToCrossConnect(MOID tug3Moid) {
        int lastIndex = tug3Moid.getObjectId().getId().lastIndexOf(":");
        String SPCBKLM = tug3Moid.getObjectId().getId().substring(lastIndex + 1);
        RID resourceId = tug3Moid.getResourceId();
        //create a List that will support rollback
        ArrayList rollBack = new ArrayList();
        try {
            //TU3 - 1 MO below.
            MOID tu3Moid = new MOID(SDH_TU3_CLASS, SDH_TU3_OID + SPCBKLM,
                    resourceId);

            // An existing TU3 is reused and only the relation is added. The TU3 id carries the
            // same index as the TUG3.
            if (!existsInDB(tu3Moid)) {
                createInDB(tu3Moid);
            }
            // Listed whether created or found. If creation throws, the list is still empty when
            // the rollback runs.
            rollBack.add(tu3Moid);
            addRelation(tug3Moid, tu3Moid);
        } catch (Exception ex) {
            //undo what was created so far
            cat.error(ex.getClass().getName()
                    + " caught when loading Tu3ToCrossConnect", ex);
            performRollback(rollBack);
        }
    }

    /**
     * Helper method. Creates TUG2, and below it 3 TU12s, iterated 7 times under
     * the provided Mo. Also creates a relation from the tug3 to the TUG2s and
     * from the TUG2s to TU12s.
     * 
     * @param tug3Moid
     *            the MOID of the parent tug3
     */
    private void loadTu12x21(MOID tug3Moid) {
        int lastIndex = tug3Moid.getObjectId().getId().lastIndexOf(":");
        String SPCBKLM = tug3Moid.getObjectId().getId().substring(lastIndex + 1);
        RID resourceId = tug3Moid.getResourceId();

        // Uses the first ten characters p: TUG2s "p1.0" to "p7.0" and TU12s "p1.1" to "p7.3",
        // which gives 7 × 3 = 21 TU12s.
        SPCBKLM = SPCBKLM.substring(0, 10);
        for (int i = 0; i < 7; i++) {
            // Each TUG2 has its own try. A failure skips the rest of that TUG2's TU12s, and the
            // next TUG2 is still loaded.
            try {
                //TUG2 - 7 MOs below.
                MOID tug2Moid = new MOID(SDH_TUG2_CLASS, SDH_TUG2_OID + SPCBKLM
                        + (i + 1) + ".0", resourceId);

                if (!existsInDB(tug2Moid)) {
                    // The MOID returned by createInDB is the one used for the relations.
                    tug2Moid = createInDB(tug2Moid);
                }

                addRelation(tug3Moid, tug2Moid);

                //TU12 - 3 MOs below each TUG2.
                for (int j = 0; j < 3; j++) {
                    MOID tu12moid = new MOID(SDH_TU12_CLASS, SDH_TU12_OID
                            + SPCBKLM + (i + 1) + "." + (j + 1), resourceId);
                    if (!existsInDB(tu12moid)) {
                        tu12moid = createInDB(tu12moid);
                    }
                    addRelation(tug2Moid, tu12moid);
                }

            } catch (Exception ex) {
                cat.error(ex.getClass().getName() + " caught when loading Tu12x21",ex);
            }
        }

    }

}
