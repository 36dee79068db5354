/*
 * Keeps the AU4, VC4 and TUG3 managed objects under an AUG1 in step with the AUG1's "Structure"
 * attribute, which holds 1, 2 or 3. queryMBeans is the entry point: a one-element query primes the
 * slot and AUG1 subtrees and answers from the container database, while a deeper query first
 * derives the owning AUG1 and calls loadStructure to decide whether the stored subtree is stale.
 * When it is, load calls unload to delete old children, keeping the AU4 unless the new structure
 * is 1. Then a structure-specific builder creates the missing objects and their relations, rolling
 * back what it created if any step fails.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.InstanceAlreadyExistsException;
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

public class Aug1SynchLoader extends Loader {

    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.Aug1SynchLoader");

    private static final int UNSTRUCTURED = 1;
    private static final int AU4_TO_XC = 2;
    private static final int TUG3X3 = 3;

    private static final String SLOT_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";
    private static final String SDH_AUG1_CLASS = "no.dravivio.im.AXXEDGE.sdh.AUG1";
    private static final String SDH_AU4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU4";
    private static final String SDH_VC4_CLASS = "no.dravivio.im.AXXEDGE.sdh.VC4";
    private static final String SDH_TUG3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TUG3";

    private static final String SLOT_SLOT_OID = "slot:";
    private static final String SDH_AUG1_OID = "aug1:";
    private static final String SDH_AU4_OID = "au4:";
    private static final String SDH_VC4_OID = "vc4:";
    private static final String SDH_TUG3_OID = "tug3:";

    private static final String ATTR_STRUCTURE = "Structure";

    public Aug1SynchLoader() {
        init();
    }

    /**
     * Returns true only when the objects stored under the AUG1 do not match its structure value,
     * so that the caller must rebuild. The index is everything after the last colon of the AUG1
     * id, and is reused to name the AU4 and VC4 under it.
     */
    public boolean loadStructure(MOID aug1Moid) {
        int colonIndex = aug1Moid.getObjectId().getId().lastIndexOf(":");
        String index = aug1Moid.getObjectId().getId().substring(colonIndex+1);

        Integer structure = null;
        try {
            // A RemoteException leaves structure null, and a null value is handled as unstructured
            // below.
            structure = (Integer)resource.getAttribute(aug1Moid, ATTR_STRUCTURE, true);
        } catch (RemoteException e) {
            //indicates attribute structure is not set
        }
        if (structure==null) {      //no attribute has been set
            structure = new Integer(UNSTRUCTURED);
        }
        switch(structure.intValue()) {
            case UNSTRUCTURED:
                //check for AU4 and remove it if its there
                if (foundInstance(SDH_AU4_CLASS, (SDH_AU4_OID+index)))
                    unload(aug1Moid, structure.intValue());
                // An unstructured AUG1 needs nothing created, so after the optional cleanup no
                // load is requested.
                return false;
            case AU4_TO_XC:
                //a VC4 left from another structure, or a missing AU4, means we need to load
                if (foundInstance(SDH_VC4_CLASS, (SDH_VC4_OID+index)))
                    return true;
                else if (foundInstance(SDH_AU4_CLASS, (SDH_AU4_OID+index)))
                    return false;
                else
                //else we need to load
                    return true;
            // A VC4 is created only by the TUG3 structure, so its presence alone is taken to mean
            // the subtree is already built.
            case TUG3X3:
                //check for VC4. If it doesn't exist, load
                if (foundInstance(SDH_VC4_CLASS, (SDH_VC4_OID+index)))
                    //structure exists, no need to load
                    return false;
                else
                //else we need to load
                    return true;
        }
        // Structure values other than 1, 2 or 3 never trigger a load from here.
        return false;
    }

    /**
     * Synchronized so that the check-then-load of a structure and the following lookup are not
     * interleaved with another query on this loader.
     */
    public synchronized MOIDList queryMBeans(QueryPath query) {
        MOID auMoid = query.getQueryPathElements()[0].getElementMOID();

        //if query.getQueryPathElements().length is 1 we only query the containerDB

        if (query.getQueryPathElements().length == 1) {
            //query the children of the Slot MBeans
            QueryPathElement[] paths = new QueryPathElement[2];
            MOID slotMoid;
            // A null object id means the query names a whole class rather than one instance, so
            // every slot and every AUG1 is refreshed.
            if (auMoid.getObjectId()==null) {
                // Slots 1 through 4 are each queried with an AnyElement child, which asks the
                // resource for all of that slot's children.
                for (int i=1; i<=4; i++) {
                    slotMoid = new MOID(SLOT_SLOT, (SLOT_SLOT_OID+i), resource.getRID());
                    paths[0] = new QueryPathElement(null, null, null, slotMoid, null);
                    paths[1] = new AnyElement();
                    resource.queryMBeans(new QueryPath(paths));
                }
                //find any AUG1 MBeans
                paths = new QueryPathElement[1];
                MOID aug1Query = new MOID(SDH_AUG1_CLASS, null, resource.getRID());
                paths[0] = new QueryPathElement(null, null, null, aug1Query, null);
                // The AUG1 query returns the matching AUG1 ids; each one is then queried again
                // with AnyElement to refresh its children.
                MOIDList list = resource.queryMBeans(new QueryPath(paths));
                //query any MBeans that are children of aug1
                if (list.size()>0) {
                    paths = new QueryPathElement[2];
                    for (int i=0; i< list.size(); i++) {
                        paths[0] = new QueryPathElement(null, null, null, (MOID)list.get(i), null);
                        paths[1] = new AnyElement();
                        resource.queryMBeans(new QueryPath(paths));
                    }
                }
            } else {
                int colonIndex = auMoid.getObjectId().getId().indexOf(":");
                // The slot number is the single character right after the first colon, so an id of
                // the form "x:3..." gives slot 3; a non-digit there throws NumberFormatException.
                int slotNr = (new Integer(auMoid.getObjectId().getId().substring(colonIndex+1, (colonIndex+2)))).intValue();
                slotMoid = new MOID(SLOT_SLOT, (SLOT_SLOT_OID+slotNr), resource.getRID());
                paths[0] = new QueryPathElement(null, null, null, slotMoid, null);
                paths[1] = new AnyElement();
                resource.queryMBeans(new QueryPath(paths));

                //find any AUG1 MBeans matching auMoid
                String indexPart = auMoid.getObjectId().getId().substring(colonIndex+1);
                // Keeps the first seven characters of the part after the colon and appends
                // ".0.0.0". For example "1.2.3.4.5.6.7" becomes "1.2.3.4.0.0.0", which names the
                // AUG1 that owns the queried object.
                String index =  indexPart.substring(0, 7)+".0.0.0";
                MOID aug1Moid = new MOID(SDH_AUG1_CLASS, (SDH_AUG1_OID+index), resource.getRID());
                paths = new QueryPathElement[1];
                paths[0] = new QueryPathElement(null, null, null, aug1Moid, null);
                MOIDList aug1Children = resource.queryMBeans(new QueryPath(paths));
                if (aug1Children.size()>0) {
                    paths = new QueryPathElement[2];
                    for (int i=0;i<aug1Children.size(); i++) {
                        paths[0] = new QueryPathElement(null, null, null, (MOID)aug1Children.get(i), null);
                        paths[1] = new AnyElement();
                        resource.queryMBeans(new QueryPath(paths));
                    }
                }
            }
            // After the refresh queries the answer comes from the container database, not from the
            // relation database used for deeper queries.
            return resource.getContainerDB().find(auMoid, (QueryExp)null);
        }

        int colonIndex = auMoid.getObjectId().getId().lastIndexOf(":");
        String indexPart = auMoid.getObjectId().getId().substring(colonIndex+1);
        // Same AUG1 derivation as the single-element branch, but the index starts after the last
        // colon rather than the first.
        String index =  indexPart.substring(0, 7)+".0.0.0";
        MOID aug1Moid = new MOID(SDH_AUG1_CLASS, (SDH_AUG1_OID+index), resource.getRID());
        // The subtree is rebuilt before the relation query runs, so the relations returned reflect
        // the current structure.
        if (loadStructure(aug1Moid)) {
            load(aug1Moid);
        }

        MOIDList moidList = new MOIDList();
        try {
            RelationResult[] results = resource.getRelationDB().queryMBeans(query);
            if (results!=null && results.length>0) {
                for (int i=0;i<results.length; i++) {
                    moidList.add(results[i].getMOID());
                }
            }
        } catch(RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }
        return moidList;
    }

    /**
     * Registers the class pairs AUG1 to AU4, AU4 to VC4 and VC4 to TUG3 with the base loader, then
     * a null-child form for the first three classes and a single-class form for the three lower
     * classes.
     */
    public void init() {
        registerPattern(SDH_AUG1_CLASS, SDH_AU4_CLASS);
        registerPattern(SDH_AU4_CLASS, SDH_VC4_CLASS);
        registerPattern(SDH_VC4_CLASS, SDH_TUG3_CLASS);

        registerPattern(SDH_AUG1_CLASS, null);
        registerPattern(SDH_AU4_CLASS, null);
        registerPattern(SDH_VC4_CLASS, null);

        registerPattern(SDH_AU4_CLASS);
        registerPattern(SDH_VC4_CLASS);
        registerPattern(SDH_TUG3_CLASS);
    }

    /**
     * Callers are expected to have checked loadStructure first; load itself always tears down and
     * rebuilds whatever the structure value asks for.
     */
    public void load(MOID aug1Moid) {

        SnmpResource snmpResource = null;
        try {
            // Only an SnmpResource is handled; any other resource is logged and left unchanged.
            snmpResource = (SnmpResource)resource;
        } catch (ClassCastException ex) {
            cat.error("ManagedResource was not SNMPResource....", ex);
            return;
        }

        Integer structValue = (Integer)snmpResource.getAttribute(aug1Moid, ATTR_STRUCTURE);
        // With no structure value there is nothing to rebuild, so even the old children stay in
        // place.
        if (structValue==null)
            return;
        // unload runs before any builder so stale children are removed first; its result tells the
        // builders whether an AU4 survived and must not be created again.
        boolean au4Kept = unload(aug1Moid, structValue.intValue());

        switch (structValue.intValue()) {
            case UNSTRUCTURED:
                if (cat.isDebugEnabled())
                    cat.debug("Setting aug1-structure to unStructured for Mo " + aug1Moid.toString());

                loadUnStructured();
                break;

            case AU4_TO_XC:
                if (cat.isDebugEnabled())
                    cat.debug("Setting aug1-structure to au4ToCrossConnect for Mo " + aug1Moid.toString());

                //add au4 entry if it wasn't kept
                loadAu4ToCrossConnect(aug1Moid, au4Kept);
                break;

            case TUG3X3:
                if (cat.isDebugEnabled())
                    cat.debug("Setting aug1-structure to tug3x3 for Mo " + aug1Moid.toString());

                loadTug3x3(aug1Moid, au4Kept);
                break;

            default:
                if (cat.isDebugEnabled())
                    cat.error("Unknown structure:" + structValue.intValue() + ", for Mo " + aug1Moid.toString());
                // An unknown value is treated like the unstructured case, after the unload above
                // has already removed every child.
                loadUnStructured();
                break;
        }
    }

    /**
     * Deletes every child returned by getSubtree for the AUG1, except AU4 objects when newStruct
     * is not 1. Returns true only if such an AU4 was found and kept.
     */
    private boolean unload(MOID aug1Moid, int newStruct) {
        HashMap failLog = null;

        //get the snmpResource to get relationDB
        SnmpResource snmpResource = (SnmpResource)resource;

        //the AU4 is kept for every structure except unstructured
        boolean keepAu4 = (newStruct!=1);
        boolean au4Kept = false;

        MOIDList children = getSubtree(aug1Moid, false);
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            MOID item = (MOID)iter.next();
            boolean doDelete = true;
            if (keepAu4 && item.getClassname().equals(SDH_AU4_CLASS)) {
                doDelete = false;
                au4Kept = true;
            }
            if (doDelete) {
                //destroy
	            try {
                    //delete the item from the containerDB
                    resource.getContainerDB().delete(item);
                    //and remove its relations from the relationDB

                    RelationResult[] results = snmpResource.getRelationDB().getReferencedMBeans("AXXRelation", "*", item, "*", "*");
                    for (int i=0; i<results.length; i++) {
                        snmpResource.getRelationDB().removeRelation(results[i].getRelationId());
                    }


	            } catch (Exception ex) {
					// A failure on one child is recorded and the loop goes on, so one bad child
					// does not stop cleanup of the rest.
					if (failLog == null) failLog = new HashMap();
					failLog.put(item, ex);
	            }
            }
        }
        if (failLog != null) {
			// All failures are collected into a single log entry, each with class name, message
			// and stack trace.
			StringBuffer error = new StringBuffer("Aug1SynchLoader failed to unload the structure:\n");
			Set keySet = failLog.keySet();
	        for (Iterator keyIter = keySet.iterator(); keyIter.hasNext();) {
		        MOID key = (MOID)keyIter.next();
				Exception ex = (Exception)failLog.get(key);

				error.append(key.toString()).append(" was not deleted!\n");
				error.append("Caught ").append(ex.getClass().getName()).append(" during delete.\n");
				error.append("Message: ").append(ex.getMessage());
				error.append("StackTrace:\n");
				StringWriter out = new StringWriter();
				PrintWriter stream = new PrintWriter(out, true);
				ex.printStackTrace(stream);
				error.append(out.getBuffer().toString()).append("\n\n");
			}
			cat.error(error);
		}
        return au4Kept;
    }

    private void loadUnStructured() {

    }

    /**
     * Creates the AU4 for the AUG1 and relates it to the AUG1, but only when unload did not keep
     * one.
     */
    private void loadAu4ToCrossConnect(MOID aug1Moid, boolean au4Kept) {
        if (!au4Kept) {
            int colonIndex = aug1Moid.getObjectId().getId().lastIndexOf(":");
            String index = aug1Moid.getObjectId().getId().substring(colonIndex+1);
            RID resourceId = aug1Moid.getResourceId();

            ArrayList rollBack = new ArrayList();

            try {
                MOID au4Moid = null;
                MOID ghostAu4 = new MOID(SDH_AU4_CLASS, (SDH_AU4_OID+index), resourceId);
                try {
                    au4Moid = resource.getContainerDB().create(ghostAu4, null, null).getId();
                } catch (InstanceAlreadyExistsException ex) {
                    cat.error("Mo " + ghostAu4.toString() + " already exists, trying to delete");
                    resource.getContainerDB().delete(ghostAu4);
                    au4Moid = resource.getContainerDB().create(ghostAu4, null, null).getId();
                }


                // Only successfully created objects go into rollBack, so a rollback touches
                // nothing created before this call.
                rollBack.add(au4Moid);

                addRelation(aug1Moid, au4Moid);
            } catch (Exception ex) {
                cat.error(ex.getClass().getName() +" caught when loading Au4ToCrossConnect", ex);
                // Any failure, including the retry create, undoes the objects recorded so far.
                performRollback(rollBack);
            }
        }
    }

    /**
     * Builds AU4, then VC4, then three TUG3s, each related to the object above it. An existing VC4
     * or TUG3 is replaced by deleting and recreating it.
     */
    private void loadTug3x3(MOID aug1Moid, boolean au4Kept) {
        int colonIndex = aug1Moid.getObjectId().getId().lastIndexOf(":");
        String index = aug1Moid.getObjectId().getId().substring(colonIndex+1);
        RID resourceId = aug1Moid.getResourceId();

        ArrayList rollBack = new ArrayList();
        try {
            MOID au4Moid = null;
            MOID ghostAu4 = new MOID(SDH_AU4_CLASS, (SDH_AU4_OID+index), resourceId);
            if (!au4Kept) {
                try {
                    au4Moid = resource.getContainerDB().create(ghostAu4, null, null).getId();
                } catch (InstanceAlreadyExistsException ex) {
                    cat.error("Mo " + ghostAu4.toString() + " already exists, trying to delete");
                    resource.getContainerDB().delete(ghostAu4);
                    au4Moid = resource.getContainerDB().create(ghostAu4, null, null).getId();
                }

                rollBack.add(au4Moid);

                addRelation(aug1Moid, au4Moid);
            } else {
                // A kept AU4 is not looked up; the MOID built from the same class and id serves as
                // the relation parent.
                au4Moid = ghostAu4;
            }

            MOID vc4Moid = null;
            MOID ghostVc4 = new MOID(SDH_VC4_CLASS, (SDH_VC4_OID+index), resourceId);
            try {
                vc4Moid = resource.getContainerDB().create(ghostVc4, null, null).getId();
            } catch (InstanceAlreadyExistsException ex) {
                cat.error("Mo " + ghostVc4.toString() + " already exists, trying to delete");
                resource.getContainerDB().delete(ghostVc4);
                vc4Moid = resource.getContainerDB().create(ghostVc4, null, null).getId();
            }
            rollBack.add(vc4Moid);

            addRelation(au4Moid, vc4Moid);

            // The ninth character of the index is replaced by 1, 2 and 3 to name the three TUG3s.
            // For index "1.2.3.4.0.0.0", prefix is "1.2.3.4." and suffix ".0.0", giving
            // tug3:1.2.3.4.1.0.0, tug3:1.2.3.4.2.0.0 and tug3:1.2.3.4.3.0.0. An index shorter than
            // nine characters throws here and is caught below.
            String prefix = index.substring(0, 8);
            String suffix = index.substring(9);

            for (int i=0; i<3; i++) {
                MOID ghostTu3 = new MOID(SDH_TUG3_CLASS, (SDH_TUG3_OID+prefix+(i+1)+suffix), resourceId);
                MOID tug3Moid = null;
                try {
                    tug3Moid = resource.getContainerDB().create(ghostTu3, null, null).getId();
                } catch (InstanceAlreadyExistsException ex) {
                    cat.error("Mo " + ghostTu3.toString() + " already exists, trying to delete");
                    ByteArrayOutputStream stringHolder = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(stringHolder);
                    ex.printStackTrace(ps);
                    cat.error("StackTrace:\n" + stringHolder.toString());
                    resource.getContainerDB().delete(ghostTu3);
                    tug3Moid = resource.getContainerDB().create(ghostTu3, null, null).getId();
                }
                // Each TUG3 is recorded before its relation is added, so a relation failure still
                // rolls that TUG3 back.
                rollBack.add(tug3Moid);

                addRelation(vc4Moid, tug3Moid);
            }
        } catch (Exception ex) {
            cat.error(ex.getClass().getName() +" caught when loading Au4ToCrossConnect", ex);
            // rollBack holds the AU4 only when it was created here, so a kept AU4 survives a
            // failed TUG3 build.
            performRollback(rollBack);
        }
    }
}
