package no.dravivio.mgt.server.rmi;

import java.security.Permission;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.MBeanPermission;

/**
 * Permission to reach the managed objects of one resource. A user limited to a set of these
 * (a login for one network element) may only touch MBeans whose RID one of them names.
 */
public class RIDPermission extends Permission {
    private static final long serialVersionUID = 1L;

    private final RID rid;

    public RIDPermission(RID rid) {
        super(rid == null ? "" : rid.toString());
        this.rid = rid;
    }

    public RID getRID() {
        return rid;
    }

    /**
     * Implies a permission on the same resource: another RIDPermission with an equal RID, or an
     * MBeanPermission whose MOID has this RID.
     */
    public boolean implies(Permission permission) {
        if (rid == null) {
            return false;
        }
        if (permission instanceof RIDPermission) {
            return rid.equals(((RIDPermission) permission).rid);
        }
        if (permission instanceof MBeanPermission) {
            MOID moid = ((MBeanPermission) permission).getMoid();
            return moid != null && rid.equals(moid.getResourceId());
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RIDPermission)) {
            return false;
        }
        RID other = ((RIDPermission) obj).rid;
        return rid == null ? other == null : rid.equals(other);
    }

    public int hashCode() {
        return rid == null ? 0 : rid.hashCode();
    }

    public String getActions() {
        return "";
    }
}
