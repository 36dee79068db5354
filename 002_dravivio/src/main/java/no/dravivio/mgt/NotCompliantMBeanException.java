package no.dravivio.mgt;

/**
 * A class is not a compliant MBean.
 */
public class NotCompliantMBeanException extends OperationException {

    private static final long serialVersionUID = 1L;

    public NotCompliantMBeanException(String message) {
        super(message);
    }
}
