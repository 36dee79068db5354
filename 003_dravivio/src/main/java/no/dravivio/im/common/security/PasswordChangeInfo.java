package no.dravivio.im.common.security;

import java.io.Serializable;

/**
 * Value of a password attribute: the current password, whether it must be given to change it,
 * and the new password once one is chosen.
 */
public class PasswordChangeInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String oldPassword;
    private final boolean oldPasswordRequired;
    private String newPassword;

    public PasswordChangeInfo(String oldPassword, boolean oldPasswordRequired) {
        this.oldPassword = oldPassword;
        this.oldPasswordRequired = oldPasswordRequired;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public boolean isOldPasswordRequired() {
        return oldPasswordRequired;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Never shows the passwords.
     */
    public String toString() {
        return "********";
    }
}
