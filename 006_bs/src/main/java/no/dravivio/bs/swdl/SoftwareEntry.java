package no.dravivio.bs.swdl;

import java.util.Date;

import no.dravivio.common.OrderedMap;

/**
 * One piece of software: on the element (a bank, a licence feature, the configuration), in the
 * library (a file, or an entry of a zip file: "&lt;folder&gt;/&lt;zip&gt;|&lt;entry&gt;"), or the status of
 * a running operation. The values shown in tables ("Name", "Version", "Date", "Location") are
 * its map entries.
 * <p>
 * Types: 0 software on the element (network release), 1 and 2 the banks of the element, 9 a
 * licence feature, 10 the configuration of the element, 11 a file of the library or the status of
 * an operation.
 * <p>
 * Status: 0 idle, 1 active, 2 failed, 3 downloading, 4 flashing, 5 waiting for restart, 7
 * finished, 8 uploading, 9 active after the next restart, 10 awaiting download, 12 awaiting
 * activation, 13 activating, 14 rolling back, 17 initiating, 18 cancelling, 19 aligning, 20
 * awaiting commit.
 */
public class SoftwareEntry extends OrderedMap<String, Object> {

    private static final long serialVersionUID = 4975251716853405474L;

    public static final String NAME = "Name";
    public static final String VERSION = "Version";
    public static final String DATE = "Date";
    public static final String LOCATION = "Location";

    /** The name (also the "Name" entry when set through setName). */
    public String name;
    /** The module the entry (or operation) belongs to. */
    public DownloadModuleId moduleId;

    private int type;
    private int status;
    private int progress = -1;
    private int extendedProgress;
    private int features;
    private boolean editable;
    private String additionalStatusInfo;
    private transient Object userData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        put(NAME, name);
    }

    public String getVersion() {
        return (String) get(VERSION);
    }

    public void setVersion(String version) {
        put(VERSION, version);
    }

    public Date getDate() {
        return (Date) get(DATE);
    }

    public void setDate(Date date) {
        put(DATE, date);
    }

    /**
     * @return where the software is: "On equipment", or its location in the library
     */
    public String getLocation() {
        return (String) get(LOCATION);
    }

    public void setLocation(String location) {
        put(LOCATION, location);
    }

    /**
     * @return true for an entry of a zip file of the library
     */
    public boolean isZip() {
        String loc = getLocation();
        return loc != null && loc.indexOf('|') != -1;
    }

    /**
     * @return the zip file of a zip entry (its location before '|'), null for other entries
     */
    public String getArchive() {
        String loc = getLocation();
        return isZip() ? loc.substring(0, loc.indexOf('|')) : null;
    }

    /**
     * @return the file itself: the entry name of a zip entry, else the location
     */
    public String getActualLocation() {
        String loc = getLocation();
        return isZip() ? loc.substring(loc.indexOf('|') + 1) : loc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return true for software in a bank of the element
     */
    public boolean isBank() {
        return type >= 0 && type <= 2;
    }

    /**
     * @return true for the configuration of the element
     */
    public boolean isConfig() {
        return type == 10;
    }

    /**
     * @return true for a file of the library (a zip entry included)
     */
    public boolean isFile() {
        return type == 11;
    }

    public int getStatusInt() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return percent done; -1 none, -2 unknown, -3 failed
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * @return a count beside the percentage (e.g. the files transferred so far)
     */
    public int getExtendedProgress() {
        return extendedProgress;
    }

    public void setExtendedProgress(int extendedProgress) {
        this.extendedProgress = extendedProgress;
    }

    public String getAdditionalStatusInfo() {
        return additionalStatusInfo;
    }

    public void setAdditionalStatusInfo(String info) {
        this.additionalStatusInfo = info;
    }

    /**
     * @return bit mask of the operations the entry allows
     */
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public DownloadModuleId getModuleId() {
        return moduleId;
    }

    /**
     * @param id the module; its plain id is kept
     */
    public void setModuleId(DownloadModuleId id) {
        this.moduleId = (id != null) ? id.getDownloadModuleId() : null;
    }

    /**
     * @return what the server keeps with the entry (not sent to clients)
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
