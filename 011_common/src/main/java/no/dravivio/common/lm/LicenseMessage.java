package no.dravivio.common.lm;

/**
 * Tells licence listeners that the licence of a feature was installed (command 0) or removed
 * (command 1).
 */
public class LicenseMessage {

    /** Command: a licence was installed. */
    public static final int LICENSE_ADDED = 0;
    /** Command: a licence was removed. */
    public static final int LICENSE_REMOVED = 1;

    private final String feature;
    private final int command;

    /**
     * @param feature the feature
     * @param command LICENSE_ADDED or LICENSE_REMOVED
     */
    public LicenseMessage(String feature, int command) {
        this.feature = feature;
        this.command = command;
    }

    public String getFeature() {
        return feature;
    }

    public int getCommand() {
        return command;
    }

    public String toString() {
        return "LicenseMessage[" + feature + ", " + (LICENSE_ADDED == command ? "added" : "removed") + "]";
    }
}
