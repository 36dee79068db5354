package no.dravivio.mgt.relation;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * A relation of a relation type between MBeans, each playing a role, e.g. "parent" and "child"
 * of "AXXRelation". A transient relation is not stored by the persistent relation store.
 */
public class Relation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String relationTypeName;
    private final Role[] roles;
    private boolean isTransient;

    public Relation(String id, String relationTypeName, Role[] roles) {
        this.id = id;
        this.relationTypeName = relationTypeName;
        this.roles = roles;
    }

    public Relation(String id, String relationTypeName, Role role1, Role role2) {
        this(id, relationTypeName, new Role[]{role1, role2});
    }

    public String getId() {
        return id;
    }

    public String getRelationTypeName() {
        return relationTypeName;
    }

    /**
     * The roles in the order given.
     */
    public Role[] getRole() {
        return roles;
    }

    /**
     * The MBean playing the named role.
     *
     * @throws RoleNotFoundException if the relation has no such role
     */
    public MOID getRole(String roleName) throws RoleNotFoundException {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].getName().equals(roleName)) {
                return roles[i].getRoleValue();
            }
        }
        throw new RoleNotFoundException("Relation " + id + " has no role " + roleName);
    }

    /**
     * The first role not played by the given MBean, or null.
     */
    public Role getOpposingRole(MOID moid) {
        for (int i = 0; i < roles.length; i++) {
            if (!roles[i].getRoleValue().equals(moid)) {
                return roles[i];
            }
        }
        return null;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Relation[").append(id).append(',').append(relationTypeName);
        for (int i = 0; i < roles.length; i++) {
            sb.append(',').append(roles[i]);
        }
        return sb.append(']').toString();
    }
}
