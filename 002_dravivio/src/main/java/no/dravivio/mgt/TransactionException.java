package no.dravivio.mgt;

/**
 * A set of operations could not be carried out as one transaction.
 */
public class TransactionException extends OperationException {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
