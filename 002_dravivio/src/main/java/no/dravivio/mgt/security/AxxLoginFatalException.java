package no.dravivio.mgt.security;

/**
 * A login failure after which the application cannot go on, so no new login is offered.
 */
public class AxxLoginFatalException extends AxxLoginException {
    private static final long serialVersionUID = 1L;

    public AxxLoginFatalException(boolean quiet, String msg, int reason) {
        super(quiet, msg, reason);
    }
}
