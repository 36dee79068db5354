package no.dravivio.mgt.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Permissions granted together, where denials win: a permission is implied when one of the
 * permissions implies it and no denying {@link NegatablePermission} matches it.
 */
public class NegatablePermissionCollection extends PermissionCollection {
    private static final long serialVersionUID = 1L;

    private final List permissions = new ArrayList();

    public void add(Permission permission) {
        if (isReadOnly()) {
            throw new SecurityException("Read-only permission collection");
        }
        synchronized (permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    public void remove(Permission permission) {
        synchronized (permissions) {
            permissions.remove(permission);
        }
    }

    public boolean implies(Permission permission) {
        boolean granted = false;
        synchronized (permissions) {
            Iterator iter = permissions.iterator();
            while (iter.hasNext()) {
                Permission p = (Permission) iter.next();
                if (p instanceof NegatablePermission && ((NegatablePermission) p).isNegated()) {
                    if (((NegatablePermission) p).matches(permission)) {
                        return false;
                    }
                } else if (!granted && p.implies(permission)) {
                    granted = true;
                }
            }
        }
        return granted;
    }

    public Enumeration elements() {
        synchronized (permissions) {
            return Collections.enumeration(new ArrayList(permissions));
        }
    }
}
