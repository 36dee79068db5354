/*
 * Caches the Structure attribute as an enum whose id comes from the overridable structureEnumId.
 * getStructure reads the integer from the resource; when it is present, it updates the cache and
 * queries all children below this MO. Otherwise, if nothing is cached yet, it falls back to a
 * default enum for the container. setStructure writes only a changed value and then re-reads it
 * through getStructure.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class AUG4 extends DefaultDynamicMBean {
    private final static String ATTR_STRUCT = "Structure";
    private final static String ENUM_STRUCT = "no.dravivio.im.AXXEDGE.sdh.AUG4:Structure";

    private AxxEnum structure;
    
    /**
     * Creates a new <code>AUG4</code> instance.
     */
    public AUG4(MBeanInfo info) {
        super(info);
    }

    public AxxEnum getStructure() {
        Integer ival = (Integer) resource.getAttribute(moid, ATTR_STRUCT);
        if (ival != null) {
            if (structure == null) structure = new AxxEnum(ival.intValue(), structureEnumId(), getContainerId());
            else structure.setValue(ival.intValue());
            
            // Query all children below this AUG
            QueryPathElement[] paths = new QueryPathElement[2];
            MOID[] moids = new MOID[2];
            moids[0] = getId();
            paths[0] = new QueryPathElement(null,null,null,moids[0],null);
            // AnyElement lets the query match children of any class below this MO, not only one
            // named class.
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
        }
        
        if (structure == null) {
            structure = new AxxEnum(structureEnumId(), getContainerId());
        }
        
        return structure;
    }
    
    public void setStructure(AxxEnum val) {
        // A getStructure call must already have filled structure before any set.
        int oldStruct = structure.value();
        Integer ival = new Integer(val.value());
        if (ival.intValue() != oldStruct) {
            resource.setAttribute(moid, ATTR_STRUCT, ival);
            // Read back the actual value
            getStructure();
        }
    }

    /**
     * Subclasses can override this to take structure values from a different enum definition.
     */
    protected String structureEnumId() {
        return ENUM_STRUCT;
    }
}
