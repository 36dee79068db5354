package no.dravivio.mgt.relation;

/**
 * A relation service operation failed.
 */
public class RelationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RelationException(String message) {
        super(message);
    }
}
