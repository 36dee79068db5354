package no.dravivio.mgt.relation;

import java.util.Map;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;

/**
 * The relations of one managed resource. Listeners get a {@link RelationCreatedNotification} for
 * each relation added and a {@link RelationNotification} of type 11 for each removed.
 */
public interface RelationServiceDB {

    void addNotificationListener(NotificationListener listener);

    void removeNotificationListener(NotificationListener listener);

    /**
     * @throws InvalidRelationIdException if a relation with the id exists
     */
    void addRelation(Relation relation) throws InvalidRelationIdException;

    /**
     * @throws RelationNotFoundException if there is no relation with the id
     */
    void removeRelation(String relationId) throws RelationNotFoundException;

    /**
     * @return the relation with the id, or null
     */
    Relation getRelation(String relationId);

    /**
     * The MBeans related to a MBean. Null or "*" for the type, the roles or the class mean any.
     *
     * @param relationType the relation type
     * @param roleFrom the role the given MBean plays
     * @param moid the MBean
     * @param roleTo the role the wanted MBeans play
     * @param className the class of the wanted MBeans
     */
    RelationResult[] getReferencedMBeans(String relationType, String roleFrom, MOID moid, String roleTo,
            String className) throws RelationNotFoundException;

    /**
     * The relations of a type (null for any) in which the MBean plays a role (null for any), by id.
     */
    Map<String, Relation> findReferencingRelations(MOID moid, String relationType, String role);

    /**
     * Walks the relations along a query path, see {@link QueryPath}; gives the MBeans matching its
     * last element. A path of one element gives none.
     */
    RelationResult[] queryMBeans(QueryPath path) throws RelationNotFoundException;
}
