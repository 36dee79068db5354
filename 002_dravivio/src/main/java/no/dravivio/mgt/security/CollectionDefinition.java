package no.dravivio.mgt.security;

/**
 * A named set of permissions defined in a policy (a "collection" element), e.g. one function of
 * the application. Roles are granted whole collections through {@link CollectionPermission}, and
 * the name of the collection a permission falls in is the function audit records are filed under.
 */
public class CollectionDefinition extends NegatablePermissionCollection {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    public CollectionDefinition(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return "CollectionDefinition[" + name + "]";
    }
}
