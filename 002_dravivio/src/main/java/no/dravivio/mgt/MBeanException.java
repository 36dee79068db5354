package no.dravivio.mgt;

import no.dravivio.common.msg.AxxException;

/**
 * An MBean failed while carrying out an operation; wraps the exception it threw.
 */
public class MBeanException extends AxxException {

    private static final long serialVersionUID = 1L;

    private final Exception exception;

    public MBeanException(Exception e) {
        super(e == null ? "MBean failed" : e.toString(), e);
        this.exception = e;
    }

    public MBeanException(Exception e, String message) {
        super(message, e);
        this.exception = e;
    }

    /**
     * The exception the MBean threw.
     */
    public Exception getTargetException() {
        return exception;
    }
}
