package no.dravivio.mgt.relation;

/**
 * No relation type has the given name.
 */
public class RelationTypeNotFoundException extends RelationException {

    private static final long serialVersionUID = 1L;

    public RelationTypeNotFoundException(String message) {
        super(message);
    }
}
