package no.dravivio.coreim.usermgt;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * A role of EMS users. Its object id is the role name (User's "Role" attribute holds it); it
 * keeps the role's resources table in the attribute "Resources" (rows with "Name" and an AttRef
 * "Resource" to an MBean holding "Data"), which users without an entry of their own fall back on.
 * Roles are children (AXXRelation "parent") of the one {@link Roles} MBean of the resource.
 */
public class Role extends DefaultDynamicMBean {

    private static final long serialVersionUID = 1L;

    /** The attribute holding the role's resources table. */
    public static final String ATTR_RESOURCES = "Resources";

    public Role(MBeanInfo info) {
        super(info);
    }

    /**
     * @return the role name: the object id of this MBean
     */
    public String getRoleName() {
        return getId() == null || getId().getObjectId() == null ? null : getId().getObjectId().getId();
    }
}
