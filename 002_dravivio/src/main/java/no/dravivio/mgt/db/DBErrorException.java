package no.dravivio.mgt.db;

import no.dravivio.mgt.OperationException;

/**
 * The store of a container's MBeans failed to carry out an operation.
 */
public class DBErrorException extends OperationException {
    private static final long serialVersionUID = 1L;

    public DBErrorException(String message) {
        super(message);
    }

    public DBErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
