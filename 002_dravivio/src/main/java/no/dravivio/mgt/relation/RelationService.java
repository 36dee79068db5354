package no.dravivio.mgt.relation;

import java.util.Map;

import no.dravivio.mgt.MOID;

/**
 * Creates, finds and removes relations between MBeans, of the relation types added to it. The
 * relations are kept by the relation stores of the resources of the MBeans.
 */
public interface RelationService {

    /**
     * @throws InvalidRelationTypeException if a type of that name exists
     */
    void addRelationType(RelationType type) throws InvalidRelationTypeException;

    /**
     * Relates two MBeans.
     *
     * @param relationId the id of the new relation
     * @param relationType the name of its relation type
     * @param role1 the role the first MBean plays
     * @param moid1 the first MBean
     * @param role2 the role the second MBean plays
     * @param moid2 the second MBean
     * @throws InvalidRelationIdException if a relation with the id exists
     * @throws RelationTypeNotFoundException if there is no such relation type
     * @throws RoleTypeNotFoundException if the type has no such role
     * @throws InvalidRoleValueException if an MBean is missing
     * @return the id of the relation
     */
    String createRelation(String relationId, String relationType, String role1, MOID moid1, String role2, MOID moid2)
            throws InvalidRelationIdException, RelationTypeNotFoundException, RoleTypeNotFoundException,
            InvalidRoleValueException, RoleNotFoundException;

    /**
     * The MBeans related to a MBean; see
     * {@link RelationServiceDB#getReferencedMBeans(String, String, MOID, String, String)}.
     */
    RelationResult[] getReferencedMBeans(String relationType, String roleFrom, MOID moid, String roleTo,
            String className) throws RelationNotFoundException;

    /**
     * The MBeans related to a MBean by relations of any type.
     */
    MOID[] getReferencedMBeans(MOID moid, String roleFrom, String roleTo, String className);

    /**
     * The relations of a type (null for any) in which the MBean plays a role (null for any), by id.
     */
    Map findReferencingRelations(MOID moid, String relationType, String role);

    /**
     * Removes the relations that are the values of the map.
     *
     * @throws RelationNotFoundException if one of them does not exist
     */
    void removeRelation(Map relations) throws RelationNotFoundException;
}
