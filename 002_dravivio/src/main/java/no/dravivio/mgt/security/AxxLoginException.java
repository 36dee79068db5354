/*
 * A login failure that carries a numeric reason code and a quiet flag. getMessage treats the
 * constructor message as the target that was being connected to: it prefixes "Failed connecting to
 * " and appends a phrase for the known reason codes. The one-argument constructor uses an unknown
 * reason and a quiet flag of false.
 */
package no.dravivio.mgt.security;

import javax.security.auth.login.LoginException;

public class AxxLoginException extends LoginException {

    /**
     * Code 3 is not defined; a reason without a case, such as 3, gets no suffix, just like
     * UNKNOWN_REASON.
     */
    public static final int UNKNOWN_REASON = 0;
    public static final int UNKNOWN_USER_OR_PASSWORD = 1;
    public static final int UNSUPPORTED_EQUIPMENT = 2;
    public static final int NO_CONNECTION = 4;
    public static final int USER_LOCKED_OUT = 5;
    public static final int USERNAME_FORBIDDEN = 6;

    private int             reason         = UNKNOWN_REASON;
    private static final long serialVersionUID = 1373107258086013552L;

    private boolean quietLogin = false;

    public AxxLoginException(boolean quiet, String msg, int reason) {
        super(msg);
        this.reason = reason;
        this.quietLogin = quiet;
    }

    public AxxLoginException(String msg) {
        this(false, msg, UNKNOWN_REASON);
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        // E.g. message "host1" with reason 1 becomes "Failed connecting to host1 - Wrong username
        // or password!".
        msg = "Failed connecting to " + msg;
        switch (reason) {
            case UNKNOWN_REASON:
                // default
                break;
            case UNKNOWN_USER_OR_PASSWORD:
                msg = msg + " - Wrong username or password!";
                break;
            case UNSUPPORTED_EQUIPMENT:
                msg = msg + " - Unsupported equipment type!";
                break;
            case USER_LOCKED_OUT:
                msg = msg + " - User locked out!";
                break;
            case NO_CONNECTION:
                msg = msg + " - No connection!";
                break;
            case USERNAME_FORBIDDEN:
                msg = msg + " - Unsupported user!";
                break;
        }
        return msg;
    }

    public boolean isQuietLogin() {
        return quietLogin;
    }

    public void setQuietLogin(boolean quietLogin) {
        this.quietLogin = quietLogin;
    }
}
