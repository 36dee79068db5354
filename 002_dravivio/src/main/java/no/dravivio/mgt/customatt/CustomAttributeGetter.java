package no.dravivio.mgt.customatt;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;

/**
 * Computes the value of an attribute of an MBean.
 */
public interface CustomAttributeGetter extends CustomImplementation {

    /**
     * @param moid               the MBean
     * @param attributeName      the attribute asked for
     * @param requiredAttributes the values of the attributes {@link #getRequiredAttributes()}
     *                           named, read before this call, and the attribute's own value in the
     *                           resource (none when the resource has no value for it)
     * @param context            the MBean's context
     * @return the attribute's value
     */
    Object getAttribute(MOID moid, String attributeName, AttributeList requiredAttributes, MBeanContext context);

    /**
     * @return the attributes whose values the computation needs, or null for none
     */
    String[] getRequiredAttributes();
}
