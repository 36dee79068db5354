package no.dravivio.common.feature;

import java.io.Serializable;

/**
 * A feature of an equipment or of the application that can be switched on and off. A locked
 * feature keeps its state when a feature list of the same key is merged in. A licensed feature
 * (one with a licence key) is usable only when its licence is installed; the server sets whether it
 * is, and whether the current user is authorized for the feature, on the copy it hands out.
 */
public class Feature implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String version;
    private final String description;
    private boolean enabled = false;
    private boolean locked = false;
    private String licenseKey;
    private boolean licenseInstalled = false;
    private boolean authorized = true;

    /**
     * @param key the feature key
     * @param version its version, or null
     * @param description what it is
     */
    public Feature(String key, String version, String description) {
        this.key = key;
        this.version = version;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * @return key of the licence the feature needs, or null
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * @return true when the feature needs a licence
     */
    public boolean isLicensed() {
        return licenseKey != null;
    }

    /**
     * @return true when the server found the licence of the feature installed
     */
    public boolean isLicenseInstalled() {
        return licenseInstalled;
    }

    public void setLicenseInstalled(boolean licenseInstalled) {
        this.licenseInstalled = licenseInstalled;
    }

    /**
     * @return true when the user the feature was handed to may use it
     */
    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return key + (enabled ? " (enabled)" : " (disabled)");
    }
}
