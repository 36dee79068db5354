package no.dravivio.mgt.relation;

/**
 * No relation has the given id.
 */
public class RelationNotFoundException extends RelationException {

    private static final long serialVersionUID = 1L;

    public RelationNotFoundException(String message) {
        super(message);
    }
}
