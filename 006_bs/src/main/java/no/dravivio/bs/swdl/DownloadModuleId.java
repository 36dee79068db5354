package no.dravivio.bs.swdl;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * Identifies one download module of a network element (the device software, the configuration,
 * the licences, a card): the NE, the module's index in its NE module, its name and type.
 * Two ids are equal when they name the same index of the same NE.
 */
public class DownloadModuleId implements Serializable {

    private static final long serialVersionUID = -3815014329683004766L;

    /**
     * Entry type of each module type, also the kind of file a module downloads: 0 network release,
     * 1 software, 2 firmware, 3 licences, 4 management application, 5 configuration database (kept
     * in the library folder CFG, where the configuration destinations put their backups).
     */
    public static final String[] typeStrings = { "NR", "SW", "FW", "LIC", "MGTAPP", "CFG" };

    private final MOID ne;
    private final String name;
    private final int type;
    private final boolean restartable;
    private int index = -1;

    /**
     * @param ne the network element
     * @param name the name shown for the module
     * @param type the module type (an index of typeStrings)
     * @param restartable true if the element can be restarted after a download to the module
     */
    public DownloadModuleId(MOID ne, String name, int type, boolean restartable) {
        this.ne = ne;
        this.name = name;
        this.type = type;
        this.restartable = restartable;
    }

    public MOID getNe() {
        return ne;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the entry type of the module's files (typeStrings[type])
     */
    public String getTypeString() {
        return (type >= 0 && type < typeStrings.length) ? typeStrings[type] : String.valueOf(type);
    }

    public boolean isRestartable() {
        return restartable;
    }

    /**
     * @return the index of the module in its NE module, -1 before it is added
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the plain id (what is sent to clients)
     */
    public DownloadModuleId getDownloadModuleId() {
        DownloadModuleId id = new DownloadModuleId(ne, name, type, restartable);
        id.setIndex(index);
        return id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DownloadModuleId)) {
            return false;
        }
        DownloadModuleId other = (DownloadModuleId) o;
        return index == other.index && (ne == null ? other.ne == null : ne.equals(other.ne));
    }

    public int hashCode() {
        return (ne == null ? 0 : ne.hashCode()) * 31 + index;
    }

    public String toString() {
        return name + " (" + getTypeString() + ", " + ne + " #" + index + ")";
    }
}
