package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An operation on several attributes of an MBean failed. Holds one exception per attribute that
 * failed, e.g. an {@link AttributeOperationException}.
 */
public class AttributesOperationException extends OperationException {

    private static final long serialVersionUID = 1L;

    private final Collection<Exception> exceptions = new ArrayList<Exception>();

    public AttributesOperationException(String message) {
        super(message);
    }

    public AttributesOperationException(MOID moid, String message) {
        super(message, moid);
    }

    public void addException(Exception e) {
        exceptions.add(e);
    }

    /**
     * The exceptions of the single attributes, in the order they were added.
     */
    public Collection<Exception> getExceptions() {
        return exceptions;
    }
}
