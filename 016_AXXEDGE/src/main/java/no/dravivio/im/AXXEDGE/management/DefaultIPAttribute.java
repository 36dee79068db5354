/*
 * Computes the DefaultIP value shown for a managed object from the SystemMode and DefaultIP values
 * the framework fetches beforehand, as named by getRequiredAttributes.
 */
package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.customatt.CustomAttributeGetter;

/**
 * Custom getter for the DefaultIP attribute; returns value 3 when
 * SystemMode is 1, otherwise the DefaultIP value read from the device.
 */
public class DefaultIPAttribute implements CustomAttributeGetter {

    public Object getAttribute(MOID moid, String attributeName, AttributeList requiredAttributes,
                               MBeanContext context) {
        AxxEnum sysMode = (AxxEnum)requiredAttributes.getAttribute("SystemMode").getValue();
        AxxEnum defIp = (AxxEnum)requiredAttributes.getAttribute("DefaultIP").getValue();
        AxxEnum rc;
        // With SystemMode 1 the device value is replaced by enum value 3, keeping the container id
        // of the read value; any other mode returns the read value unchanged.
        if (((Integer)sysMode.getValue()).intValue() == 1) {
            rc = new AxxEnum(3, "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:DefaultIP",
                    defIp.getContainerId());
        } else {
            rc = defIp;
        }
        return rc;
    }

    /**
     * Both names must be listed here, since getAttribute reads them from requiredAttributes.
     */
    public String[] getRequiredAttributes() {
        return new String[] {"SystemMode", "DefaultIP"};
    }

    public void handleAttributesHook(AttributeList list) {
        System.out.println(list.toString());
    }
}
