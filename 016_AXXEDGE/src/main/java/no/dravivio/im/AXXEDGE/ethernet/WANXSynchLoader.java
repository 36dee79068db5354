/*
 * Answers instance queries for WANX and their VC groups in one of two ways, chosen by whether the
 * first query path element carries an object id. With an id, the slot and port are parsed from it,
 * a VCGroup below the matching WANX is created if that WANX exists and has no child relation yet,
 * and the relation database's child-role results are returned. Without an id, slots are loaded,
 * then for each slot in slotStart..slotEnd whose MapperConfig has a non-null Mode, the WANX
 * instances below that slot are queried and collected. Both paths build their result in the shared
 * moidList field.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;

import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
 * Loads WANX instances per slot and the VC group below a WANX.
 */
public class WANXSynchLoader extends Loader {
    private static Category cat = Category.getInstance("im.AXXEDGE.ethernet.WANXSynchLoader");
    
    protected String SLOT_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";
    
    protected String MAPPER_CONFIG = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig";
    protected String MAPPER_WANX = "no.dravivio.im.AXXEDGE.ethernet.WANX";
    protected String MAPPER_WANX_VCGROUP = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";
    protected String MAPPER_WANX_VC3CH = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
    protected String MAPPER_WANX_VC4CH = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
    
    protected String MAPPER_WANX_OID = "wanx:";
    protected String MAPPER_WANX_VCGROUP_OID = "vcgroup:";
    protected String MAPPER_WANX_VC3CH_OID = "vc3Channel:";
    protected String MAPPER_WANX_VC4CH_OID = "vc4Channel:";
    
    protected String ATTR_CONCAT = "Concatenation";
    protected String ATTR_VCATTYPE = "VcatType";
    /**
     * Read from the MapperConfig of each slot; only its being non-null is tested.
     */
    protected String ATTR_NUM_WANX = "Mode";
    
    /**
     * Inclusive bounds of the slot loop in queryMBeans, so slots 1 to 4 are scanned.
     */
    protected int slotStart = 1;
    protected int slotEnd = 4;
    protected java.util.HashMap mapperCache = new HashMap();
    /**
     * Replaced at the start of every queryMBeans call; that method is synchronized, so concurrent
     * calls cannot swap the list while another call is filling it.
     */
    MOIDList moidList = new MOIDList();
    
    public WANXSynchLoader() {
        init();
    }

    private void init() {
        this.registerPattern(MAPPER_WANX, null);
        this.registerPattern(MAPPER_WANX, MAPPER_WANX_VCGROUP);
        this.registerPattern(MAPPER_WANX);
        this.registerPattern(MAPPER_WANX_VCGROUP);
    }

    public synchronized MOIDList queryMBeans(QueryPath query) {
    
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        moidList = new MOIDList();
        if (sMoid.getObjectId()!=null) {
            // Example: id "wanx:2.5" gives indexPart "2.5", slotPart "2" and portPart "5";
            // slotPart is one character and the port is read from position 2, so "2.10" gives slot
            // "2" and port "10".
            int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
            String indexPart = sMoid.getObjectId().getId().substring(colonIndex+1);
            String slotPart = indexPart.substring(0,1);
            String portPart = indexPart.substring(2);
            // Only the index after the last colon is reused, so an id such as "vcgroup:2.5" still
            // leads to the WANX "wanx:2.5".
            MOID wanxMoid = new MOID(this.MAPPER_WANX, this.MAPPER_WANX_OID + indexPart, sMoid.getResourceId());
            reloadStructure(wanxMoid, slotPart, portPart);
            try {
                // Only results whose role name equals "child", ignoring case, are kept.
                RelationResult[] results = this.resource.getRelationDB().queryMBeans(query);
                if (results!=null && results.length>0) {
                    for (int i=0; i < results.length ; i++) {
                        if (results[i].getRoleName().equalsIgnoreCase("child")) {
                            moidList.add(results[i].getMOID());
                        }
                    }
                }
            } catch (RelationNotFoundException rnfEx) {
                // The error is logged and the list, still empty, is returned.
                cat.error("Error when trying to load MOIDs!", rnfEx);
            }
            return moidList;
        }
        
        // Load the slots
        sMoid = new MOID(this.SLOT_SLOT, null, sMoid.getResourceId());
        this.resource.queryMBeans(sMoid);
        // Add WANX instances of a slot to moidList if mapper is existing
        int slotNr = 0;
        for (slotNr=this.slotStart; slotNr <= this.slotEnd; slotNr++) {
            QueryPathElement paths[] = new QueryPathElement[2];
            MOID confMoid = new MOID(this.MAPPER_CONFIG, "config:"+slotNr, this.resource.getRID());
            paths[0] = new QueryPathElement(null, null, null, confMoid, null);
            paths[1] = null;
            try {
                // A slot whose Mode is null is skipped; an exception for one slot is logged and
                // the loop goes on with the next slot.
                if (this.resource.getAttribute(confMoid, this.ATTR_NUM_WANX, true)!=null) {
                    // Add slot to querypath
                    MOID wanxMoid = new MOID(this.MAPPER_WANX, null, this.resource.getRID());
                    MOID slotMoid = new MOID(this.SLOT_SLOT, "slot:"+slotNr, this.resource.getRID());
                    paths[0] = new QueryPathElement(null, null, null, slotMoid, null); 
                    paths[1] = new QueryPathElement(null, null, null, wanxMoid, null);
                    // The two-element path, slot first and WANX second, asks for the WANX
                    // instances below that slot.
                    MOIDList list1 = this.resource.queryMBeans(new QueryPath(paths));
                    //Add list1 to moidList
                    if (list1.size()>0) {
                        moidList.add(list1);
                    }
                }
            } catch (Exception e) {
                cat.error("Error when trying to load WANX MOIDs for slot " + slotNr + "!", e);
            }
        }
        return moidList;
    }
    
    /**
     * The child and existence checks keep repeated queries from adding a second VCGroup relation
     * to the same WANX.
     */
    protected void reloadStructure(MOID wanxMoid, String slot, String port) {
        // First check if there's anything below WANX
        if (!hasChild(wanxMoid)) {
            // Check if the WANX exists in containerDB
            if (beanExists(wanxMoid)) {
                // Parse slot and port
                int slotNr = Integer.parseInt(slot);
                // A non-numeric slot or port makes Integer.parseInt throw NumberFormatException,
                // which is not caught here or in queryMBeans.
                int portNr = Integer.parseInt(port);
                loadVCGroup(wanxMoid, slotNr, portNr);
            }
        }
    }
    
    private void loadVCGroup(MOID wanxMoid, int slot, int port ) {
        String baseOid = "";
        MOID vcGroupMoid;
        try {
            // Example: slot 2 and port 5 give "vcgroup:2.5".
            baseOid = this.MAPPER_WANX_VCGROUP_OID + slot + "." + port;
            vcGroupMoid = this.createMOID(this.MAPPER_WANX_VCGROUP, baseOid, wanxMoid.getResourceId());
            this.addRelation(wanxMoid, vcGroupMoid);
        } catch (Exception ex) {
            // Only the exception class is logged, and no relation is added.
            cat.error("Caught "+ex.getClass().getName() + " when loading WANX (" + slot + "." + port + ")");
        }
    }
    
    private MOID createMOID(String className, String oid, RID rid)
    throws MBeanException, ReflectionException {
        MOID retval     = null;
        try {
            // If the instance already exists, the first match found in the container DB is
            // returned instead; when that search is empty the result is null.
            MOID result = this.resource.getContainerDB().create(new MOID(className,   oid,   rid), null, null).getId();
            retval      = result;
        }
        catch (InstanceAlreadyExistsException e) {
            MOIDList m = resource.getContainerDB().find(new MOID(className,   oid,   rid),(QueryExp)null);
            if(m.size()>0) { return m.getMOID(0); }
        }
        return retval;
    }

    private boolean hasChild(MOID wanxMoid) {
        RelationResult[] results = new RelationResult[0];
            try {
                // Looks up every child of any class ("*") that the WANX holds as parent in
                // AXXRelation.
                results = this.resource.getRelationDB().getReferencedMBeans("AXXRelation", "parent", wanxMoid, "child", "*");
            } catch (RelationNotFoundException rnfEx) {
                cat.error("Error when trying to load MOIDs!", rnfEx);
            }
          // A failed lookup leaves results empty and counts as having no child.
          if (results!=null && results.length>0) {
              return true;
          }
        return false;
    }

    private boolean beanExists(MOID bean) {
        try {
            // Existence is judged only by whether the lookup throws InstanceNotFoundException.
            this.resource.getContainerDB().getMBean(bean);
            return true;
        } catch (InstanceNotFoundException infe) {
            return false;
        }
        
    }
}
