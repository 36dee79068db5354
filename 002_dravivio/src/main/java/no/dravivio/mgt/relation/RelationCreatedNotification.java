package no.dravivio.mgt.relation;

/**
 * A relation was created (type 10).
 */
public class RelationCreatedNotification extends RelationNotification {

    private static final long serialVersionUID = 1L;

    public RelationCreatedNotification(Relation relation) {
        super(RELATION_CREATED, relation);
    }
}
