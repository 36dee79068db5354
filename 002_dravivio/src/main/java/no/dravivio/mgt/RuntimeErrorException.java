package no.dravivio.mgt;

/**
 * Wraps an Error thrown by an MBean.
 */
public class RuntimeErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Error error;

    public RuntimeErrorException(Error error, String message) {
        super(message);
        this.error = error;
    }

    public Error getTargetError() {
        return error;
    }
}
