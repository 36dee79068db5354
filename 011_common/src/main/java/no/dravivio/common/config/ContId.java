package no.dravivio.common.config;

import java.io.Serializable;

/**
 * Id of a config container: the id part of its source name, e.g. "AXXEDGE" of
 * "AXXEDGE.constraints.xml".
 */
public class ContId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * @param id the container id
     */
    public ContId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContId)) {
            return false;
        }
        String other = ((ContId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return id;
    }
}
