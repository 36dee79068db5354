package no.dravivio.mgt;

/**
 * An unchecked failure in the management framework.
 */
public class MGTRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MGTRuntimeException() {
        super();
    }

    public MGTRuntimeException(String message) {
        super(message);
    }

    public MGTRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
