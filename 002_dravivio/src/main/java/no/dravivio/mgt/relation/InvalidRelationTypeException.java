package no.dravivio.mgt.relation;

/**
 * A relation type is not valid, e.g. its name is taken or it has no roles.
 */
public class InvalidRelationTypeException extends RelationException {

    private static final long serialVersionUID = 1L;

    public InvalidRelationTypeException(String message) {
        super(message);
    }
}
