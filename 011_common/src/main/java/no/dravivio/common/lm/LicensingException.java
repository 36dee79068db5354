package no.dravivio.common.lm;

/**
 * Thrown when a licence for a feature cannot be obtained. The code tells why: 0 (no licence),
 * 1 (all floating licences in use), 3 (the licence is node-locked, not floating).
 */
public class LicensingException extends Exception {

    private static final long serialVersionUID = -5921035380913346218L;

    private final int code;

    /**
     * @param message what failed
     * @param code why
     */
    public LicensingException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
