package no.dravivio.common.lm;

/**
 * A licence in use, obtained from {@link ILM#acquireLicense(String)}. Releasing it frees the use;
 * releasing it again does nothing.
 */
public class LicenseHandle {

    private final License license;
    private boolean released = false;

    /**
     * @param license the licence in use
     */
    LicenseHandle(License license) {
        this.license = license;
    }

    /**
     * Frees the use of the licence.
     */
    public synchronized void release() {
        if (!released) {
            released = true;
            license.decActive();
        }
    }

    public String toString() {
        return "LicenseHandle[" + license.getFeature() + (released ? ", released" : "") + "]";
    }
}
