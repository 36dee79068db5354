package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * A class representation of a TUG3<br>
 * It exposes the Structure attribute as an enum.
 * 
 */
public class TUG3 extends DefaultDynamicMBean {

    private static final String ATTR_STRUCT = "Structure";

    private static final String ENUM_STRUCT = "no.dravivio.im.AXXEDGE.sdh.TUG3:"
            + ATTR_STRUCT;

    private AxxEnum structure = null;

    public TUG3(MBeanInfo info) {
        super(info);
    }

    /**
     * Return the TUG-Structure value, using the enum String value
     */
    public AxxEnum getStructure() {
        Integer ival = (Integer) resource.getAttribute(moid, ATTR_STRUCT);
        if (ival != null) {
            // One AxxEnum is kept and updated in place, so callers holding an earlier return value
            // see later values too.
            if (structure == null) {
                structure = new AxxEnum(ival.intValue(), ENUM_STRUCT,
                        getContainerId());
            } else {
                structure.setValue(ival.intValue());
            }
            // After each successful read, this TUG3 is queried again with a wildcard child
            // element, so its contained structure is queried along with the attribute.
            QueryPathElement[] paths = new QueryPathElement[2];
            MOID[] moids = new MOID[2];
            moids[0] = getId();
            paths[0] = new QueryPathElement(null, null, null, moids[0], null);
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
        }
        // If the attribute is null and nothing was read before, a fresh enum without an explicit
        // value is returned.
        if (structure == null)
            structure = new AxxEnum(ENUM_STRUCT, getContainerId());
        return structure;
    }

    /**
     * Sets the correct (NE) value for the structure, using the language
     * independent integer value.
     */
    public void setStructure(AxxEnum val) {
        // Before any read, the cached value counts as 1, but the value is then always written.
        boolean unread = structure == null;
        if (unread)
            structure = new AxxEnum(1, ENUM_STRUCT, getContainerId());
        int oldStruct = structure.value();
        Integer ival = new Integer(val.value());
        // Compares with the cached value, not a fresh read. The NE is written on a change or
        // when nothing was read before, and is then re-read.
        if (unread || ival.intValue() != oldStruct) {
            resource.setAttribute(moid, ATTR_STRUCT, ival);
            getStructure();
        }
    }
}
