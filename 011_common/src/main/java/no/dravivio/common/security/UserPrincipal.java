package no.dravivio.common.security;

import java.io.Serializable;
import java.security.PermissionCollection;
import java.security.Principal;

/**
 * A user, as a JAAS principal. Two user principals are equal when their names are.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = -6302426916389419553L;

    private final String name;
    private final PermissionCollection permissions;

    /**
     * @param name the user name
     */
    public UserPrincipal(String name) {
        this(name, null);
    }

    /**
     * A user restricted to the given permissions.
     *
     * @param name the user name
     * @param permissions the permissions of this login, or null
     */
    public UserPrincipal(String name, PermissionCollection permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the permissions this login is restricted to, or null
     */
    public PermissionCollection getPermissions() {
        return permissions;
    }

    public boolean equals(Object o) {
        return o instanceof UserPrincipal && String.valueOf(name).equals(String.valueOf(((UserPrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return "UserPrincipal[" + name + "]";
    }
}
