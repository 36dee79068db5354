package no.dravivio.common.security;

import java.security.Permission;

/**
 * A permission made of several permissions, all of which must be held.
 */
public interface CompositablePermission {

    /**
     * @return the permissions this one is made of
     */
    Permission[] getCompositeElements();
}
