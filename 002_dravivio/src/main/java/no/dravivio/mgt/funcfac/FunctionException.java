package no.dravivio.mgt.funcfac;

/**
 * A function of the function factory is missing or has no value for what it was given.
 */
public class FunctionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FunctionException(String message) {
        super(message);
    }

    public FunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
