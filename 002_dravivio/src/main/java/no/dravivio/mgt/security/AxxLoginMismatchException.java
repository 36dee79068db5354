package no.dravivio.mgt.security;

/**
 * A login refused because client and server do not match (e.g. their versions).
 */
public class AxxLoginMismatchException extends AxxLoginException {
    private static final long serialVersionUID = 1L;

    public AxxLoginMismatchException(boolean quiet, String msg, int reason) {
        super(quiet, msg, reason);
    }
}
