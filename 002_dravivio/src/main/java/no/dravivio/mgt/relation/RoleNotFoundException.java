package no.dravivio.mgt.relation;

/**
 * A relation or relation type has no role of the given name.
 */
public class RoleNotFoundException extends RelationException {

    private static final long serialVersionUID = 1L;

    public RoleNotFoundException(String message) {
        super(message);
    }
}
