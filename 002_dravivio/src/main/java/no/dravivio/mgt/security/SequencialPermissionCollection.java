package no.dravivio.mgt.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Permissions looked at in the order they were added: the first one that matches a permission
 * decides, granting it or (a denying {@link NegatablePermission}) refusing it. A permission none
 * of them matches is refused.
 */
public class SequencialPermissionCollection extends PermissionCollection {
    private static final long serialVersionUID = 1L;

    private final List permissions = new ArrayList();

    public void add(Permission permission) {
        if (isReadOnly()) {
            throw new SecurityException("Read-only permission collection");
        }
        synchronized (permissions) {
            permissions.add(permission);
        }
    }

    public boolean implies(Permission permission) {
        synchronized (permissions) {
            Iterator iter = permissions.iterator();
            while (iter.hasNext()) {
                Permission p = (Permission) iter.next();
                if (p instanceof NegatablePermission) {
                    NegatablePermission np = (NegatablePermission) p;
                    if (np.matches(permission)) {
                        return np.implies(permission);
                    }
                } else if (p.implies(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Enumeration elements() {
        synchronized (permissions) {
            return Collections.enumeration(new ArrayList(permissions));
        }
    }
}
