package no.dravivio.mgt;

/**
 * An MBean has no attribute of the given name, or it is not available.
 */
public class AttributeNotFoundException extends OperationException {

    private static final long serialVersionUID = 1L;

    private final String attribute;

    public AttributeNotFoundException(String attribute, String message) {
        super(message);
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }
}
