package no.dravivio.mgt.relation;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * One MBean found through a relation: the MBean, the role it plays and the relation.
 */
public class RelationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MOID moid;
    private final String roleName;
    private final Relation relation;

    public RelationResult(MOID moid, String roleName, Relation relation) {
        this.moid = moid;
        this.roleName = roleName;
        this.relation = relation;
    }

    public MOID getMOID() {
        return moid;
    }

    public String getRoleName() {
        return roleName;
    }

    public Relation getRelation() {
        return relation;
    }

    public String getRelationId() {
        return relation.getId();
    }

    @Override
    public String toString() {
        return "RelationResult[" + moid + "," + roleName + "," + relation.getId() + "]";
    }
}
