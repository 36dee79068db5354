package no.dravivio.common.lm;

/**
 * Thrown when licences cannot be read, installed, listed or removed.
 */
public class LicenseManagementException extends Exception {

    private static final long serialVersionUID = 5163624735893325092L;

    public LicenseManagementException(String message) {
        super(message);
    }

    public LicenseManagementException(Throwable cause) {
        super(cause);
    }

    public LicenseManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
