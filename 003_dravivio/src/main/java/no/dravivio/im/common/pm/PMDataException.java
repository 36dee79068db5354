package no.dravivio.im.common.pm;

/**
 * A collector could not collect the PM data asked for.
 */
public class PMDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public PMDataException(String message) {
        super(message);
    }
}
