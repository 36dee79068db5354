package no.dravivio.common.as;

import java.io.Serializable;

/**
 * Id of a client session.
 */
public class SessionId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * @param id the id
     */
    public SessionId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SessionId)) {
            return false;
        }
        String other = ((SessionId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return id;
    }
}
