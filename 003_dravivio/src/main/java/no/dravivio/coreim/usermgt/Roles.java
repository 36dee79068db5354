package no.dravivio.coreim.usermgt;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * The container of the {@link Role}s of a resource: one MBean with object id "Roles"; every role
 * is related to it by an AXXRelation with this MBean as "parent" (User.getRole lists the roles so).
 */
public class Roles extends DefaultDynamicMBean {

    private static final long serialVersionUID = 1L;

    /** The object id of the one Roles MBean. */
    public static final String OID = "Roles";

    public Roles(MBeanInfo info) {
        super(info);
    }
}
