package no.dravivio.mgt;

/**
 * An MBean instance with the given MOID exists already; {@link #getMoid()} names it.
 */
public class InstanceAlreadyExistsException extends OperationException {

    private static final long serialVersionUID = 1L;

    public InstanceAlreadyExistsException(String message) {
        super(message);
    }

    public InstanceAlreadyExistsException(String message, MOID moid) {
        super(message, moid);
    }
}
