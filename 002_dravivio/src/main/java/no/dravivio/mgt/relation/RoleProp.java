package no.dravivio.mgt.relation;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * How strongly an MBean depends on a relation it plays a role in: with a strict dependency the
 * MBean goes when the relation goes, with a loose one it stays.
 */
public final class RoleProp implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final RoleProp STRICT_REL_DEPENDENCY = new RoleProp("strict");
    public static final RoleProp LOOSE_REL_DEPENDENCY = new RoleProp("loose");

    private final String name;

    private RoleProp(String name) {
        this.name = name;
    }

    private Object readResolve() throws ObjectStreamException {
        return "strict".equals(name) ? STRICT_REL_DEPENDENCY : LOOSE_REL_DEPENDENCY;
    }

    @Override
    public String toString() {
        return name;
    }
}
