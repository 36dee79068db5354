package no.dravivio.mgt;

/**
 * Creating or calling an MBean by reflection failed; the cause tells why.
 */
public class ReflectionException extends OperationException {

    private static final long serialVersionUID = 1L;

    public ReflectionException(Exception cause) {
        super(cause.toString(), cause);
    }

    public ReflectionException(Exception cause, String message) {
        super(message, cause);
    }

    public Exception getTargetException() {
        return (Exception) getCause();
    }
}
