package no.dravivio.mgt.security;

import java.security.Permission;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.mgt.security.policy.PolicyConfigContainer;

/**
 * Grants what a named {@link CollectionDefinition} holds. The collection is looked up in the
 * policy container the permission was read from, else in the "Functions" policy container.
 */
public class CollectionPermission extends Permission {
    private static final long serialVersionUID = 1L;

    private final String actions;
    private transient PolicyConfigContainer container;

    /**
     * @param name    the name of the collection
     * @param actions not used; kept for the policy's (name, actions) form
     */
    public CollectionPermission(String name, String actions) {
        super(name);
        this.actions = actions == null ? "" : actions;
    }

    public void setPolicyContainer(PolicyConfigContainer container) {
        this.container = container;
    }

    /**
     * @return the collection named, or null if there is none
     */
    public CollectionDefinition getCollection() {
        Object def = container == null ? null : container.get(getName());
        if (!(def instanceof CollectionDefinition)) {
            ConfigManager cm = ConfigManager.Default.lookup();
            Object functions = cm == null ? null : cm.getContainer("policy", "Functions", true);
            if (functions instanceof PolicyConfigContainer) {
                def = ((PolicyConfigContainer) functions).get(getName());
            }
        }
        return def instanceof CollectionDefinition ? (CollectionDefinition) def : null;
    }

    public boolean implies(Permission permission) {
        if (permission instanceof CollectionPermission) {
            return getName().equals(permission.getName());
        }
        CollectionDefinition def = getCollection();
        return def != null && def.implies(permission);
    }

    public String getActions() {
        return actions;
    }

    public boolean equals(Object obj) {
        return obj instanceof CollectionPermission && getName().equals(((CollectionPermission) obj).getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }
}
