package no.dravivio.mgt.relation;

/**
 * The MBeans given for a role do not fit its role type.
 */
public class InvalidRoleValueException extends RelationException {

    private static final long serialVersionUID = 1L;

    public InvalidRoleValueException(String message) {
        super(message);
    }
}
