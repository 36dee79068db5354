package no.dravivio.im.common;

import no.dravivio.common.msg.ApplicationException;

/**
 * An MO operation could not be rolled back.
 */
public class MoOperationRollbackException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    private final MoOperation operation;

    public MoOperationRollbackException(MoOperation operation, String message) {
        this(operation, message, null);
    }

    public MoOperationRollbackException(MoOperation operation, String message, Throwable cause) {
        super(message, cause);
        this.operation = operation;
    }

    /** @return the operation that could not be rolled back */
    public MoOperation getOperation() {
        return operation;
    }
}
