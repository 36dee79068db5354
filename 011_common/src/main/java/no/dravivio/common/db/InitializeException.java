package no.dravivio.common.db;

/**
 * Thrown when the persistence layer, a datasource or a storage plugin cannot be initialized.
 */
public class InitializeException extends Exception {

    private static final long serialVersionUID = -3547301962204541876L;

    /**
     * @param msg what failed
     */
    public InitializeException(String msg) {
        super(msg);
    }

    /**
     * @param msg what failed
     * @param cause the underlying failure
     */
    public InitializeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
