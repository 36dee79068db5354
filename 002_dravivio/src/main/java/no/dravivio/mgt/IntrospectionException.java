package no.dravivio.mgt;

/**
 * The MBean information of a class could not be found by introspection.
 */
public class IntrospectionException extends OperationException {

    private static final long serialVersionUID = 1L;

    public IntrospectionException(String message) {
        super(message);
    }
}
