package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.mgt.InstanceAlreadyExistsException;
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
 * <code>LANXSynchLoader</code> keeps the VCG children of the LANX ports
 * in line with the layer of each port.
 */
public class LANXSynchLoader extends Loader{

    private static Category cat = 
        Category.getInstance("im.AXXEDGE.ethernet.LANXSynchLoader");
    
    // Constants and variables for this class
    protected String SLOT_SLOT = "no.dravivio.im.AXXEDGE.slot.Slot";
    protected String MAPPER_CONFIG = "no.dravivio.im.AXXEDGE.ethernet.MapperConfig";
    
    protected String MAPPER_LANX = "no.dravivio.im.AXXEDGE.ethernet.LANX";
    protected String MAPPER_WANX = "no.dravivio.im.AXXEDGE.ethernet.WANX";
    protected String MAPPER_VCG = "no.dravivio.im.AXXEDGE.ethernet.VCGroup";
    
    protected String MAPPER_LANX_OID = "lanx:";
    protected String MAPPER_WANX_OID = "wanx:";
    protected String MAPPER_VCG_OID = "vcgroup:";
    
    protected String ATTR_LAYER = "Layer";
    protected String ATTR_MAPPER = "ExpectedModule";
    protected String ATTR_NUM_LANX = "Lanx";
    
    /**
     * Slots 1 to 4 inclusive are scanned when the query has no object id.
     */
    protected int slotStart = 1;
    protected int slotEnd = 4;
    
    protected HashMap mapperCache = new HashMap();

    public LANXSynchLoader() {
        init();
    }

    /** 
     * Sets up the synch loader.
     */
    protected void init(){
        
        this.registerPattern(MAPPER_LANX, null);
        this.registerPattern(MAPPER_LANX, MAPPER_VCG);
        this.registerPattern(MAPPER_VCG);
    }
    
    /** 
     * Overriding the method of the same name in <code>Loader</code>. 
     * 
     */
    public synchronized MOIDList queryMBeans(QueryPath query){
        // Get the MOID from the first element in the query.
        MOID sMoid = query.getQueryPathElements()[0].getElementMOID();
        // With an object id, the LANX is synchronised with its layer before its child relations
        // are returned. Without one, the LANX ports of every slot that has a mapper config are
        // collected.
        MOIDList moidList = new MOIDList();
               
        if (sMoid.getObjectId() != null){
            // Get the given MOID
            int colonIndex = sMoid.getObjectId().getId().lastIndexOf(":");
            String indexPart = sMoid.getObjectId().getId().substring(colonIndex + 1);
            // Expects a one-digit slot and a one-character separator, e.g. "2.12" gives slot "2"
            // and port "12".
            String slotPart = indexPart.substring(0,1);
            String portPart = indexPart.substring(2);
            
            MOID lanxMoid = new MOID(MAPPER_LANX, MAPPER_LANX_OID + indexPart, sMoid.getResourceId());
            // Runs before the relation query so that the children returned match the port's
            // current layer.
            reloadStructure(lanxMoid, slotPart, portPart);
            // Query the relationship service for Child Relations.
            try{
                RelationResult[] results = resource.getRelationDB().queryMBeans(query);
                if(results != null && results.length > 0){
                    for(int i = 0; i < results.length; i++){
                        // Only relations in the "child" role are returned, compared
                        // case-insensitively.
                        if(results[i].getRoleName().equalsIgnoreCase("child"))
                            moidList.add(results[i].getMOID());
                    }
                }
            }catch (RelationNotFoundException rnfEx){
                // The moidlist wont have any data in it.
                cat.error("Error when trying to load MOIDs!", rnfEx);
            }
            return moidList;
        }
        // Get the slot from the resource itself
        sMoid = new MOID(SLOT_SLOT, null, sMoid.getResourceId());   
        resource.queryMBeans(sMoid);
        // Assemble the rest of the query
        for(int slotNr = slotStart; slotNr <= slotEnd; slotNr++){
            QueryPathElement[] paths = new QueryPathElement[2];
            // Create the MOID to the SlotConfiguration
            MOID confMoid = new MOID(MAPPER_CONFIG, "config:" + slotNr, resource.getRID());
            paths[0] = new QueryPathElement (null, null, null, confMoid, null);
            paths[1] = null;
            // If there exists a SlotConfiguration and it is a MapperConfig
            try{
                // A slot is included only if its config has a Lanx attribute. Any exception skips
                // the slot without logging.
                if(resource.getAttribute(confMoid, ATTR_NUM_LANX, true) != null){
                    // Add the slots to the query path
                    MOID slotMoid = new MOID(SLOT_SLOT, "slot:" + slotNr, resource.getRID());
                    MOID lanxMoid = new MOID(MAPPER_LANX, null, resource.getRID());
                    paths[0] = new QueryPathElement(null, null, null, slotMoid, null);
                    paths[1] = new QueryPathElement(null, null, null, lanxMoid, null);
                    // Get the MOIDs and add them to the list
                    MOIDList list1 = resource.queryMBeans(new QueryPath(paths));
                    if(list1.size() > 0){
                        moidList.add(list1);
                    }
                }
            }catch(Exception e){}
       
        }
        
        return moidList;
    }
    
    /** 
     * Checks if a vcg exist, if not it then creates it 
     * 
     */
    protected void reloadStructure(MOID lanxMoid, String slot, String port){
        // Layer 1 with no child creates a VCG and relates it to the LANX. Layer 2 with children
        // deletes them. A null layer is only logged, and other layer values do nothing.
        Integer layer = (Integer) resource.getAttribute(lanxMoid, ATTR_LAYER);
        if(layer == null){
            cat.error("Unable to find layer for " + lanxMoid.toString());
        }else if(layer.intValue() == 1 && !hasChild(lanxMoid)){
            // create a vcg and relation to lanx
            try{
                Integer mapperType = (Integer) resource.getAttribute(lanxMoid, ATTR_MAPPER);
                int offset = getMapperOffset(mapperType);
                // The VCG index is the port plus the mapper offset, e.g. port 3 on mapper 19 gives
                // "vcgroup:<slot>.5".
                int wanxPort = Integer.parseInt(port) + offset;
                MOID m = createMOID(MAPPER_VCG, MAPPER_VCG_OID + slot + "." + wanxPort, lanxMoid.getResourceId());
                // add relation from lanx to vcg
                addRelation(lanxMoid, m);
            }catch(Exception ex){                
                cat.error("Caught " + ex.getClass().getName()+" when loading VCG ("+ slot + "." + port + ")");
            }
            
        }else if(layer.intValue() == 2 && hasChild(lanxMoid)){
            // delete the remaining child realtions
            MOIDList children = getSubtree(lanxMoid, false /*Save the lanxMoid*/);
            // Each child is deleted on its own. A failure is logged and the remaining children are
            // still processed.
            Iterator iter = children.iterator();
            while(iter.hasNext()){
                MOID item = (MOID) iter.next();
                try{
                    // remove the item from the managedobjectstore
                    resource.getContainerDB().delete(item);
                    // remove the relation to the item
                    RelationResult[] results = resource.getRelationDB().getReferencedMBeans(
                            "AXXRelation", 
                            "*", 
                            item, 
                            "*", 
                            "*");
                    for(int r = 0; r < results.length; r++){
                        resource.getRelationDB().removeRelation(results[r].getRelationId());
                    }
                }catch(Exception ex){  
                    cat.error("Unable to delete " + item, ex);
                }
            }
        }
    }
    
    /** 
     * Returns the offset of the mapper based on the type 
     * 
     * @param mapperType The type of mapper
     * @return the offset in the interface list 
     */
    protected int getMapperOffset(Integer mapperType){
        // Types not listed use 16. mapperType must not be null, since it is unboxed.
        int offset = 16;
        switch(mapperType.intValue()){
            case 19:
                offset = 2;
                break;
            case 26:
            case 27:
                offset = 4;
                break;
            case 29:
                offset = 1;
                break;
        }
        return offset;        
    }

    /** 
     * Creates a MOID from a certain implementing class name
     * 
     * @param className The implementing class name
     * @param oid The OID of the created MOID
     * @param rid The resource id of the MOID
     */
    private MOID createMOID(String className, String oid, RID rid) 
    	throws MBeanException, ReflectionException {
        
        // If the object already exists, the existing MOID is returned. The result is null when
        // creation fails that way and the lookup finds nothing.
        MOID retval = null;
        try{
            // Always create new MOIDs!
            retval = resource.getContainerDB().create(
                    new MOID(className, oid, rid),null,null).getId();
        }catch(InstanceAlreadyExistsException e){
            // If it already exists, just find it and return it.
            MOIDList m = resource.getContainerDB().find(
                    new MOID(className, oid, rid), (QueryExp) null);
            if(m.size() > 0)
                return m.getMOID(0);
        }
        return retval;
    }   
    
    /** 
     * Checks whether the LANX has any child relations.
     * 
     * @param lanxMoid
     */
    private boolean hasChild(MOID lanxMoid){
        // Query the relationship service for Child Relations.
        RelationResult[] results = new RelationResult[0];
        // A failed relation lookup counts as having no children.
        try{
            results = resource.getRelationDB().getReferencedMBeans("AXXRelation", "parent", lanxMoid, "child", "*");
        }catch (RelationNotFoundException rnfEx){
            // The moidlist wont have any data in it.
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }
        if(results != null && results.length > 0)
            return true;
        return false;
    }
}
