package no.dravivio.common.msg;

import java.security.Permission;

/**
 * The caller lacks the permission an operation needs.
 */
public class PermissionException extends SystemException {

    private static final long serialVersionUID = 1L;

    private Permission permission;

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the permission that was missing, or null
     */
    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }
}
