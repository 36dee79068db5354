package no.dravivio.mgt.security;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A password given at login. It is kept as characters and never shown by toString.
 */
public class Password implements Serializable {
    private static final long serialVersionUID = 1L;

    private final char[] password;

    public Password(char[] password) {
        this.password = password == null ? new char[0] : password.clone();
    }

    public Password(String password) {
        this(password == null ? null : password.toCharArray());
    }

    public char[] getPassword() {
        return password.clone();
    }

    /**
     * @return true if this password is the given text
     */
    public boolean matches(String text) {
        return text != null && Arrays.equals(password, text.toCharArray());
    }

    public boolean equals(Object obj) {
        return obj instanceof Password && Arrays.equals(password, ((Password) obj).password);
    }

    public int hashCode() {
        return Arrays.hashCode(password);
    }

    public String toString() {
        return "Password[****]";
    }
}
