/*
 * Custom getter and setter for a clear-counters attribute. Reads return a CLEAR_COUNTERS enum
 * bound to the resource's constraint repository. Writes unwrap the enum's Integer value and set it
 * on the resource under the same MOID and attribute name.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.customatt.AbstractCustomImplementation;
import no.dravivio.mgt.customatt.CustomAttributeGetter;
import no.dravivio.mgt.customatt.CustomAttributeSetter;

/**
 * ClearPmCountersAttribute
 * 
 */
public class ClearPmCountersAttribute extends AbstractCustomImplementation implements
        CustomAttributeGetter, CustomAttributeSetter
{
    private static final String CN_ESHANDLER = "no.dravivio.im.AXXEDGE.es.EthernetServicesHandler";

    /**
     * @see no.dravivio.mgt.customatt.CustomAttributeGetter#getAttribute(no.dravivio.mgt.MOID,
     *      java.lang.String, no.dravivio.mgt.AttributeList,
     *      no.dravivio.mgt.MBeanContext)
     */
    public Object getAttribute(MOID moid, String attributeName,
            AttributeList requiredAttributes, MBeanContext context)
    {
        // The enum is built from the constraint id alone, so every read gives the same placeholder
        // regardless of the MOID.
        return new AxxEnum("CLEAR_COUNTERS", 
                new ContId(context.getResource().getConstraintRepository().getId().getId()));
    }

    /**
     * @see no.dravivio.mgt.customatt.CustomAttributeGetter#getRequiredAttributes()
     */
    public String[] getRequiredAttributes()
    {
        return null;
    }

    /**
     * @see no.dravivio.mgt.customatt.CustomAttributeSetter#setAttribute(no.dravivio.mgt.MOID,
     *      java.lang.String, java.lang.Object, no.dravivio.mgt.MBeanContext)
     */
    public void setAttribute(MOID moid, String attributeName,
            Object attributeValue, MBeanContext context)
    {
        AxxEnum en = (AxxEnum) attributeValue;
        // The value must be an AxxEnum holding an Integer; any other type fails these casts with
        // ClassCastException.
        Integer val = (Integer) en.getValue();
        context.getResource().setAttribute(moid, attributeName, val);
    }
}
