/*
 * Holds relations keyed by their id string. RdbmsAdapter stores one of these maps as a datasource
 * record and reads them back when it opens. The accessors look a relation up by id and read its
 * role array, with index 0 as role A and index 1 as role B. An unknown id makes them dereference
 * null, and a role array with fewer than two entries fails on the B accessors.
 */
package no.dravivio.il.db;

import java.util.HashMap;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.Role;

/**
 * Class used for keeping relations in memory
 */
public class RelationDbMap extends HashMap {


    public String getType(String theId) {
        Relation r = getRelation(theId);

        return r.getRelationTypeName();
    }

    public Relation getRelation(String theId) {
        return (Relation) get(theId);
    }

    public void setRelation(Relation rel) {
        // Replaces any relation already held under the same id.
        remove(rel.getId());
        put(rel.getId(), rel);
    }

    public String getRoleAName(String theId){

        Relation r = getRelation(theId);
        Role[] roles = r.getRole();         // Should be only two!

        return roles[0].getName();
    }

    public MOID getValueA(String theId){

        Relation r = getRelation(theId);
        Role[] roles = r.getRole();         // Should be only two!

        return roles[0].getRoleValue();
    }

    public String getRoleBName(String theId){

        Relation r = getRelation(theId);
        Role[] roles = r.getRole();         // Should be only two!

        return roles[1].getName();
    }

    public MOID getValueB(String theId){

        Relation r = getRelation(theId);
        Role[] roles = r.getRole();         // Should be only two!

        return roles[1].getRoleValue();
    }

    public void addRelation(String id, String type, String roleAName, String valueA, String roleBName, String valueB){
        // Both value strings are parsed with MOID.createMOID, and the A role is passed first, so
        // it becomes index 0 for the A accessors.
        Role aRole = new Role(roleAName, MOID.createMOID(valueA));
        Role bRole = new Role(roleBName, MOID.createMOID(valueB));
        Relation r = new Relation(id, type, aRole, bRole);

        put(id, r);
    }

}
