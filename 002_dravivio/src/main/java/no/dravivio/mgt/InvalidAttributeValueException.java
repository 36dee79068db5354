package no.dravivio.mgt;

/**
 * A value given for an attribute is not valid for it, e.g. outside its constraint.
 */
public class InvalidAttributeValueException extends OperationException {

    private static final long serialVersionUID = 1L;

    public InvalidAttributeValueException(String message) {
        super(message);
    }

    public InvalidAttributeValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
