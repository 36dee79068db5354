package no.dravivio.mgt.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * A named permission with actions that a policy can also give as a denial: a name that starts
 * with "!" denies what the rest of the name matches.
 * <p>
 * Names match as follows: "*" matches every name, a name ending in "*" every name that starts
 * with what comes before it, and any other name itself and the names below it ("a.B" matches
 * "a.B" and "a.B.attr"). Actions are a comma separated list; "*" stands for all actions.
 * <p>
 * A permission may hold nested permissions that narrow it: it then implies only what the nested
 * collection implies as well.
 */
public class NegatablePermission extends Permission {
    private static final long serialVersionUID = 1L;

    private final boolean negated;
    private final String pattern;
    private final String actions;
    private PermissionCollection nested;

    public NegatablePermission(String name, String actions) {
        super(name == null ? "*" : name);
        String n = getName();
        negated = n.startsWith("!");
        pattern = negated ? n.substring(1) : n;
        this.actions = actions == null || actions.length() == 0 ? "*" : actions;
    }

    /**
     * @return true for a permission that denies what it matches
     */
    public boolean isNegated() {
        return negated;
    }

    public void setNestedPermissions(PermissionCollection nested) {
        this.nested = nested;
    }

    public PermissionCollection getNestedPermissions() {
        return nested;
    }

    public String getActions() {
        return actions;
    }

    /**
     * Grants the permission when it is not a denial and matches it, and the nested permissions
     * (if any) imply it too.
     */
    public boolean implies(Permission permission) {
        return !negated && matches(permission) && (nested == null || nested.implies(permission));
    }

    /**
     * Tells whether this permission's name and actions cover the permission, whether this one
     * grants or denies.
     */
    public boolean matches(Permission permission) {
        if (permission == null || !getClass().isInstance(permission)) {
            return false;
        }
        return nameMatches(pattern, permission.getName()) && actionsMatch(actions, permission.getActions());
    }

    static boolean nameMatches(String pattern, String name) {
        if (pattern.equals("*")) {
            return true;
        }
        if (name == null) {
            return false;
        }
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return name.equals(pattern) || name.startsWith(pattern + ".");
    }

    static boolean actionsMatch(String granted, String wanted) {
        if (granted.equals("*")) {
            return true;
        }
        if (wanted == null || wanted.length() == 0) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(wanted, ",");
        while (st.hasMoreTokens()) {
            String action = st.nextToken().trim();
            if (action.equals("*") || !hasAction(granted, action)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasAction(String granted, String action) {
        StringTokenizer st = new StringTokenizer(granted, ",");
        while (st.hasMoreTokens()) {
            if (st.nextToken().trim().equals(action)) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NegatablePermission other = (NegatablePermission) obj;
        return getName().equals(other.getName()) && actions.equals(other.actions);
    }

    public int hashCode() {
        return getName().hashCode() * 31 + actions.hashCode();
    }

    public String toString() {
        return getClass().getName() + "[" + getName() + "," + actions + "]";
    }
}
