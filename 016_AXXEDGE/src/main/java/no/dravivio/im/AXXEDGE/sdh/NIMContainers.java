package no.dravivio.im.AXXEDGE.sdh;

import java.util.HashMap;

import no.dravivio.common.feature.Feature;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.PathTracePattern;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

/**
<p>
<b>Fault management WaveConductor:</b>
The rule/method/aspect(?) for this one is NIM handling. The NIMContainers provides
a set of predefined methods.
*/
public abstract class NIMContainers extends DefaultDynamicMBean implements NIMContainersMBean
{

    
    /**
     * Both static maps are filled on every construction and stay empty until the first instance is
     * built. Putting the same keys again leaves the contents unchanged.
     */
    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.NIMContainers");    

    private static final String SDH_NIM_CLASS = "no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor";
    private static final String SDH_AU44C_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU44c";
    private static final String SDH_AU4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU4";
    private static final String SDH_TU3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU3";
    private static final String SDH_TU12_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU12";

    private static final String ATTR_STRUCTRE = "Structure";
    private static final String ATTR_PTENABLED = "PathTraceEnabled";
    private static final String ATTR_PTEXPECTED = "PathTraceExpected";
    private static final String ATTR_NIMRS = "RowStatus";    

    private static final String ENUM_NIMOP = "NIMOperation";    

    /* REL container */
    protected final String REL_TYPE = "AXXRelation";
    protected final String PARENT_ROLE = "parent";
    protected final String CHILD_ROLE = "child";

    // Struct
    private static final int ALWAYS = 9999; // aka any
    /**
     * Compared against this object's Structure attribute in canHaveNIM. AU4 qualifies only when
     * Structure equals 2.
     */
    private static final int TO_XC = 2;

    private static final int NIMOP_ADD = 1;
    private static final int NIMOP_DEL = 2;
    private static final int NIMOP_NONE = 3; // cannot have nim    

    /*
    valid add/remove params */
    private static final HashMap STRUCTMAP = new HashMap();

    private static final HashMap CONTEXT_MAP = new HashMap();

    /** Constructor
    */
    public NIMContainers(final MBeanInfo info)
    {
        super(info);    
        /* hard coded STRUCTMAP; add new supported structure types here */
        STRUCTMAP.put(SDH_AU44C_CLASS, new Integer(NIMContainers.ALWAYS));
        STRUCTMAP.put(SDH_AU4_CLASS, new Integer(NIMContainers.TO_XC));
        STRUCTMAP.put(SDH_TU3_CLASS, new Integer(NIMContainers.ALWAYS));
        STRUCTMAP.put(SDH_TU12_CLASS, new Integer(NIMContainers.ALWAYS));
        CONTEXT_MAP.put(SDH_AU44C_CLASS, "<AU44c>");
        CONTEXT_MAP.put(SDH_AU4_CLASS, "<AU4>");
        CONTEXT_MAP.put(SDH_TU3_CLASS, "<TU3>");
        CONTEXT_MAP.put(SDH_TU12_CLASS, "<TU12>");
    }

    /**
     * extended to check for manual changes in nim
     */
    public AttributeList getAttributes(String[] attributes) {
        // Resynchronises the NIM child in the model before reading, so attributes reflect a NIM
        // added or removed on the NE.
        if(nimReload())
            queryChanges();
        return super.getAttributes(attributes);
    }          

    // ------------------------------------------------------------> WaveConductor MBEAN

    public AxxEnum getNIMOperation() {
        // 3 equals NIMOP_NONE, the value returned when this structure cannot have a NIM.
        int value = 3;
        
        if(canHaveNIM()) {
            // An existing NIM offers delete, a missing one offers add.
            value = hasNIM().booleanValue()?NIMOP_DEL:NIMOP_ADD;
        }
        
        return new AxxEnum(value, ENUM_NIMOP);
    }
    
    public Boolean hasNIM() {
        boolean value = false;
                
        try {        
            // A NIM counts as present when its RowStatus reads non-null. A RemoteException leaves
            // the answer false.
            value = resource.getAttribute(getNimMoid(), ATTR_NIMRS, true) != null;
        }
        catch(RemoteException re) {
        }        
        
        return value;
    }
    
    public Boolean canHaveNIM() {
        // Classes missing from STRUCTMAP are logged and reported as unable to have a NIM.
        Integer supported = (Integer)STRUCTMAP.get(moid.getClassname());
        if(supported == null) {
            cat.error("canHaveNIM failed for " + moid.getClassname());
            return Boolean.FALSE;
        }
        
        if(supported.intValue() == NIMContainers.ALWAYS)
            return Boolean.TRUE;
        
        // Only TO_XC entries (AU4) get here, and they need a matching Structure value.
        Integer struct = (Integer)resource.getAttribute(moid, ATTR_STRUCTRE);
        return struct.intValue() == supported.intValue()?Boolean.TRUE:Boolean.FALSE;
    }
    
    public void createNim()
    {
        AttributeList newRowAttributes = new AttributeList();

        newRowAttributes.add(new Attribute(ATTR_PTENABLED, new Integer(2)));
        newRowAttributes.add(new Attribute(ATTR_PTEXPECTED, new PathTracePattern("NIMTrace")));
        newRowAttributes.add(new Attribute(ATTR_NIMRS, new Integer(4)));    

        // All three attributes go to the NIM row in one setAttributes call.
        resource.setAttributes(getNimMoid(), newRowAttributes);
        // Reloads the model so the new NIM child shows up under this structure.
        queryChanges();
    }

    public void deleteNim()
    {
        AttributeList newRowAttributes = new AttributeList();

        newRowAttributes.add(new Attribute(ATTR_NIMRS, new Integer(6)));    

        resource.setAttributes(getNimMoid(), newRowAttributes);
        // Reloads the model so the removed NIM child is dropped.
        queryChanges();
    }

    // ---------------------------------------------------------------> HELPER METHODS
    
    /**
     * get a moid reference to the corresponding NIM of this structure
     * i.e. get the moid that should be valid if this structure has an NIM
     */
    private MOID getNimMoid() {
        // The context is the CONTEXT_MAP prefix followed by this object's id, e.g. "<AU4>" plus
        // the id. A class missing from the map yields the prefix "null" through string
        // concatenation.
        String context = (String)CONTEXT_MAP.get(moid.getClassname()) + moid.getObjectId().toString();
        return new MOID(SDH_NIM_CLASS, context, moid.getResourceId());
    }
    
    
    /**
     * true if the NIM presence on the NE differs from the model
     */
    private boolean nimReload()
    {
        // Without the "nim" feature this never reports a difference, so getAttributes skips the
        // reload.
        Feature supportsNIM = resource.getFeatures(true).getFeature("nim");
        if(supportsNIM != null) {
            // check that flag
            // we might have a ghost moid that is manually cleared periodically
            boolean nePresent = false;
            // An NE read failure counts as no NIM on the NE.
            try { nePresent = resource.getAttribute(getNimMoid(), ATTR_NIMRS, true) != null; }
            catch(RemoteException re) { nePresent = false; }
            
            boolean tmnPresent = tmnPresent();
            // True exactly when one side has the NIM and the other does not.
            return nePresent != tmnPresent;
        }    
        return false;
    }

    /*-----------------------------------------------------------------------------------
    Support methods
    -----------------------------------------------------------------------------------*/

    /*
     * Check if the 'true' NIM is present in TMN/Model. If not we have a ghost that
     * needs to be deleted.
     * @return 'true' if we have a 'true' NIM, otherwise 'false'
     */

    private boolean tmnPresent()
    {
        MOIDList resultList = new MOIDList();
        RelationResult [] result = null;

        try {
            result = resource.getRelationDB().getReferencedMBeans(REL_TYPE, PARENT_ROLE, moid, CHILD_ROLE,"*");                    


            if (result != null && result.length > 0) {
                for (int i = 0; i < result.length; i++)                                        
                    resultList.add(result[i].getMOID());                    
            }                                            
        } catch (RelationNotFoundException rnfEx) {
            // A missing relation is logged and counts as having no children.
            cat.error("Error when trying to load MOIDs!",rnfEx);
        }

        int cnt = 0;
        for (int i = 0; i < resultList.size(); i++)                                        
            if(resultList.getMOID(i).getClassname().equals(SDH_NIM_CLASS)) cnt++;

        // True when at least one related child is a NonIntrusiveMonitor.
        return (cnt!=0?true:false);
    }


    /**
     * Recreate the ghost list based on attributes of this mbean and parameters
     */
    private void queryChanges()
    {
        QueryPathElement [] paths = new QueryPathElement[2];

        // Element 0 carries this MOID; NIMSynchLoader.queryMBeans reads the container from that
        // position.
        paths[0] = new QueryPathElement(null,null,null,moid,null);
        paths[1] = new AnyElement();

        QueryPath path = new QueryPath(paths);
        resource.queryMBeans(path);
    }

}
