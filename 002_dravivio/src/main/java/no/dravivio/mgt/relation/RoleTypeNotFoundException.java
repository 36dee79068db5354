package no.dravivio.mgt.relation;

/**
 * A relation type has no role type of the given name.
 */
public class RoleTypeNotFoundException extends RelationException {

    private static final long serialVersionUID = 1L;

    public RoleTypeNotFoundException(String message) {
        super(message);
    }
}
