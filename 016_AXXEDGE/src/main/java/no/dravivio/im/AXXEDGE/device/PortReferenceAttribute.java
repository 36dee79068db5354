package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.customatt.CustomAttributeGetter;

/**
 * Used to calculate the reference names ("Eth 1/2" etc) for a port, in cases where it's no
 * feasible to query the actual port MOs at runtime to read their name= attribute.
 *
 * Example Snmp configuration:
 *
 * <attribute name="LocalPort" access="READ" type="java.lang.String">
 *  <documentation>ifName of local port</documentation>
 *  <SnmpMapper><IfIndexRef><OidRef prefix="ifEntry" table="ifTable" oid="ifIndex"/></IfIndexRef></SnmpMapper>
 *  <CustomAttributeGetter>no.dravivio.im.AXXEDGE.device.PortReferenceAttribute;IfIndexAttribute=LPIfIndex</CustomAttributeGetter>
 * </attribute>
 *
 * Only one custom parameter 'IfIndexAttribute' has to be specified, and it shall be the name of
 * the MBeanModel-attribute which points to ifIndex value.
 */
public class PortReferenceAttribute implements CustomAttributeGetter {
    private static final Logger log = Logger.getLogger();

    /**
     * Set from the IfIndexAttribute custom parameter. While it is null, no attributes are required
     * and every lookup logs a warning and returns "N/A".
     */
    private String ifIndexAttribute = null;  

    public Object getAttribute(MOID moid, String attributeName, AttributeList requiredAttributes,
            MBeanContext context) {
        if (ifIndexAttribute != null) {
            try {
                // A missing ifIndex value, or an EnvironmentException during lookup, yields "N/A"
                // rather than an error.
                Integer ifn = (Integer) requiredAttributes.getValue(ifIndexAttribute);
                if (ifn == null) {
                    return "N/A";
                }
                else {
                    String eq_id = context.getResource().getEquipmentType();
                    // The resolver implementation is chosen per equipment type.
                    return PortReferenceUtil.getInstance(eq_id).resolvePortFromIfIndex(ifn, context);
                }
            }
            catch (EnvironmentException eex) {
                return "N/A";
            }
        }
        else {
            log.warn("ifIndexAttribute was null. (" + attributeName + "," + moid + ")");
        }
        return "N/A";
    }

    public String[] getRequiredAttributes() {
        if (ifIndexAttribute != null) {
            return new String[] { ifIndexAttribute };
        }
        else {
            return new String[0];
        }
    }

    /**
     * Whatever IfIndexAttribute holds replaces the stored attribute name.
     */
    public void handleAttributesHook(AttributeList list) {
        // read the name of the needed attribute
        ifIndexAttribute = (String) list.getValue("IfIndexAttribute");
    }
}
