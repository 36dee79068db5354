package no.dravivio.mgt.relation;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * One end of a relation: the role name (e.g. "parent") and the MBean playing it.
 */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final MOID roleValue;

    public Role(String name, MOID roleValue) {
        this.name = name;
        this.roleValue = roleValue;
    }

    public String getName() {
        return name;
    }

    public MOID getRoleValue() {
        return roleValue;
    }

    @Override
    public String toString() {
        return name + "=" + roleValue;
    }
}
