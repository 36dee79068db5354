package no.dravivio.mgt.relation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A kind of relation, e.g. "AXXRelation", and the roles its relations have.
 */
public class RelationType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final RoleType[] roleTypes;

    /**
     * @throws InvalidRelationTypeException if the name is empty, there are no roles or two roles
     *         have the same name
     */
    public RelationType(String name, RoleType[] roleTypes) throws InvalidRelationTypeException {
        if (name == null || name.length() == 0) {
            throw new InvalidRelationTypeException("Relation type without name");
        }
        if (roleTypes == null || roleTypes.length == 0) {
            throw new InvalidRelationTypeException("Relation type " + name + " has no roles");
        }
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < roleTypes.length; i++) {
            if (!names.add(roleTypes[i].getName())) {
                throw new InvalidRelationTypeException("Relation type " + name + " has role "
                        + roleTypes[i].getName() + " twice");
            }
        }
        this.name = name;
        this.roleTypes = roleTypes;
    }

    public String getName() {
        return name;
    }

    public RoleType[] getRoleTypes() {
        return roleTypes;
    }

    /**
     * @throws RoleTypeNotFoundException if the type has no role of that name
     */
    public RoleType getRoleType(String roleName) throws RoleTypeNotFoundException {
        for (int i = 0; i < roleTypes.length; i++) {
            if (roleTypes[i].getName().equals(roleName)) {
                return roleTypes[i];
            }
        }
        throw new RoleTypeNotFoundException("Relation type " + name + " has no role " + roleName);
    }

    @Override
    public String toString() {
        return name;
    }
}
