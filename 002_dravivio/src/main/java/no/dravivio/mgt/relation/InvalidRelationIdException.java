package no.dravivio.mgt.relation;

/**
 * A relation with the given id exists already, or the id is not valid.
 */
public class InvalidRelationIdException extends RelationException {

    private static final long serialVersionUID = 1L;

    public InvalidRelationIdException(String message) {
        super(message);
    }
}
