package no.dravivio.common.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A role (e.g. "NetworkAdministrator", "system"), as a JAAS principal. Two role principals are
 * equal when their names are.
 */
public class RolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 2650713307493164734L;

    private final String name;

    /**
     * @param name the role name
     */
    public RolePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof RolePrincipal && String.valueOf(name).equals(String.valueOf(((RolePrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return "RolePrincipal[" + name + "]";
    }
}
