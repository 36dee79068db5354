package no.dravivio.mgt.customatt;

import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;

/**
 * Carries out the setting of an attribute of an MBean.
 */
public interface CustomAttributeSetter {

    void setAttribute(MOID moid, String attributeName, Object attributeValue, MBeanContext context);
}
