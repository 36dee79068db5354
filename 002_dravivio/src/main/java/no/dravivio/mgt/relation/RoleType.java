package no.dravivio.mgt.relation;

import java.io.Serializable;

/**
 * A role of a relation type: its name, the class of the MBeans that may play it, whether it may be
 * read or written, and the dependency of the playing MBean on the relation.
 */
public class RoleType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String refClassName;
    private final boolean readable;
    private final boolean writable;
    private final String description;
    private final RoleProp roleProp;

    /**
     * @param refClassName the class of the MBeans that may play the role; null for any
     * @throws ClassNotFoundException if the class cannot be loaded
     */
    public RoleType(String name, String refClassName, boolean readable, boolean writable, String description,
            RoleProp roleProp) throws ClassNotFoundException {
        if (refClassName != null) {
            Class.forName(refClassName);
        }
        this.name = name;
        this.refClassName = refClassName;
        this.readable = readable;
        this.writable = writable;
        this.description = description;
        this.roleProp = roleProp;
    }

    public String getName() {
        return name;
    }

    public String getRefClassName() {
        return refClassName;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public String getDescription() {
        return description;
    }

    public RoleProp getRoleProp() {
        return roleProp;
    }
}
