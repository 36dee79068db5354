package no.dravivio.im.common;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * A named group of NEs, used as a scope (e.g. "All", or the NEs picked together).
 */
public class Domain extends MOIDList {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Domain(String name) {
        this.name = name;
    }

    public Domain(String name, MOID[] members) {
        super(members);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /**
     * Domains are the same when their names are.
     */
    public boolean equals(Object o) {
        return o instanceof Domain && name.equals(((Domain) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
