package no.dravivio.bs.swdl;

import java.io.Serializable;

/**
 * A licensed feature of a network element: whether it is enabled, and the licence files of the
 * library that add or remove it (downloads to the licence module).
 */
public class LicensedFeature implements Serializable {

    private static final long serialVersionUID = 8046624117353377470L;

    private final String name;
    private final boolean enabled;
    private final DownloadModuleId moduleId;
    private SoftwareEntry addEntry;
    private SoftwareEntry removeEntry;

    /**
     * @param name the feature
     * @param enabled true if it is enabled on the element
     * @param moduleId the licence module of the element
     */
    public LicensedFeature(String name, boolean enabled, DownloadModuleId moduleId) {
        this.name = name;
        this.enabled = enabled;
        this.moduleId = (moduleId != null) ? moduleId.getDownloadModuleId() : null;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DownloadModuleId getModuleId() {
        return moduleId;
    }

    /**
     * @return true if a licence file adds the feature
     */
    public boolean canAdd() {
        return addEntry != null;
    }

    /**
     * @return true if a licence file removes the feature
     */
    public boolean canRemove() {
        return removeEntry != null;
    }

    public SoftwareEntry getAddEntry() {
        return addEntry;
    }

    public void setAddEntry(SoftwareEntry addEntry) {
        this.addEntry = addEntry;
    }

    public SoftwareEntry getRemoveEntry() {
        return removeEntry;
    }

    public void setRemoveEntry(SoftwareEntry removeEntry) {
        this.removeEntry = removeEntry;
    }
}
