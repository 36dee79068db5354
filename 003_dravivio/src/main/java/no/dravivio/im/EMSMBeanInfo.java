/*
 * Describes the management view of EMS. The constructor builds the base info under the name "EMS"
 * and then installs five String attribute descriptors.
 */
package no.dravivio.im;

import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;

/**
 * This class describes manageable attributes and operations of its corresponding managed
 * object, here EMS.
 * 
 */

public class EMSMBeanInfo extends MBeanInfo {

    /**
     * Name, UserLabel and Owner differ from EmsVersion and Type only in the fifth argument. Those
     * are also the three attributes for which EMS has setters.
     */
    private MBeanAttributeInfo[] custom_attributes = { new MBeanAttributeInfo("Name", "java.lang.String",
            "Attribute exposed for management", true, true, false),
            new MBeanAttributeInfo("UserLabel", "java.lang.String", "Attribute exposed for management", true, true,
                    false),
            new MBeanAttributeInfo("Owner", "java.lang.String", "Attribute exposed for management", true, true, false),
            new MBeanAttributeInfo("EmsVersion", "java.lang.String", "Attribute exposed for management", true, false,
                    false),
            new MBeanAttributeInfo("Type", "java.lang.String", "Attribute exposed for management", true, false, false) };


    /**
     * Default constructor.
     */
    public EMSMBeanInfo() {
        super("EMS", "Information on the management interface of the MBean", null, null, null, null);

        // Field initializers run after the super constructor returns, so custom_attributes is
        // already filled when this line runs.
        setAttributes(custom_attributes);


    }

}
