package no.dravivio.mgt;

/**
 * The MBean instance named by a MOID does not exist.
 */
public class InstanceNotFoundException extends OperationException {

    private static final long serialVersionUID = 1L;

    public InstanceNotFoundException(String message) {
        super(message);
    }

    public InstanceNotFoundException(String message, MOID moid) {
        super(message, moid);
    }
}
