/*
 * Exposes the Structure attribute as an enum cached in the structure field. getStructure reads the
 * integer from the resource; when it is present, it refreshes the cache and queries the AU4 MBeans
 * below this MO. If the value is null and nothing is cached yet, a default enum for the container
 * is used. setStructure writes only a changed value and then re-reads it through getStructure.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class AUG1 extends DefaultDynamicMBean {
    private final static String ATTR_STRUCT = "Structure";
    private final static String ENUM_STRUCT = "no.dravivio.im.AXXEDGE.sdh.AUG1:Structure";

    private AxxEnum structure;

    /**
     * Creates a new <code>AUG1</code> instance.
     */
    public AUG1(MBeanInfo info) {
        super(info);
    }
    
    public AxxEnum getStructure() {
        Integer ival = (Integer) resource.getAttribute(moid, ATTR_STRUCT);
        if (ival != null) {
            if (structure == null) structure = new AxxEnum(ival.intValue(), ENUM_STRUCT);
            else structure.setValue(ival.intValue());
            
            // Query the AU4s below this AUG
            QueryPathElement[] paths = new QueryPathElement[2];
            MOID[] moids = new MOID[2];
            moids[0] = getId();
            paths[0] = new QueryPathElement(null,null,null,moids[0],null);
            moids[1] = new MOID("no.dravivio.im.AXXEDGE.sdh.AU4", null, (RID)null);
            paths[1] = new QueryPathElement(null,null,null,moids[1],null);
            resource.queryMBeans(new QueryPath(paths));
        }
        
        if (structure == null) {
            structure = new AxxEnum(ENUM_STRUCT, getContainerId());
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
}
