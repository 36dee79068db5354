package no.dravivio.mgt;

/**
 * Wraps a runtime exception thrown by an MBean.
 */
public class RuntimeMBeanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final RuntimeException exception;

    public RuntimeMBeanException(RuntimeException exception, String message) {
        super(message);
        this.exception = exception;
    }

    public RuntimeException getTargetException() {
        return exception;
    }
}
