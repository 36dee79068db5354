package no.dravivio.im.tech.bridge;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * The root of the VLANs of an NE's bridge. It tells the client how the NE type names its VLAN
 * attributes and which constraint beans describe its VLANs and VLAN ports; NE types override these.
 */
public class VLANRoot extends DefaultDynamicMBean {

    private static final long serialVersionUID = 1L;

    public VLANRoot(MBeanInfo info) {
        super(info);
    }

    /**
     * @return the VLAN attribute that holds the VLAN's name; "Name" here
     */
    public String getVLANNameAlias() {
        return "Name";
    }

    /**
     * @return the class of the constraint bean of a VLAN; null (none) here
     */
    public String getVLANConstraintBean() {
        return null;
    }

    /**
     * @return the class of the constraint bean of a VLAN port; null (none) here
     */
    public String getVLANPortConstraintBean() {
        return null;
    }
}
