package no.dravivio.mgt;

/**
 * An operation on one attribute of an MBean failed.
 */
public class AttributeOperationException extends OperationException {

    private static final long serialVersionUID = 1L;

    private final String attribute;

    public AttributeOperationException(String attribute, String message) {
        super(message);
        this.attribute = attribute;
    }

    public AttributeOperationException(MOID moid, String attribute, String message) {
        super(message, moid);
        this.attribute = attribute;
    }

    public AttributeOperationException(MOID moid, String attribute, String message, Throwable cause) {
        super(message, cause);
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }
}
