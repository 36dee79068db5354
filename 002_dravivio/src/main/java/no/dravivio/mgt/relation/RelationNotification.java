package no.dravivio.mgt.relation;

import no.dravivio.mgt.notification.Notification;

/**
 * A relation was created (type 10, see {@link RelationCreatedNotification}) or removed (type 11);
 * the source is the relation id, "RoleList" its roles (Role[]).
 */
public class RelationNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int RELATION_CREATED = 10;
    public static final int RELATION_REMOVED = 11;

    private final int typeId;
    private final Relation relation;

    public RelationNotification(int typeId, Relation relation) {
        super(relation.getId());
        this.typeId = typeId;
        this.relation = relation;
        put("RoleList", relation.getRole());
    }

    public int getTypeId() {
        return typeId;
    }

    public Relation getRelation() {
        return relation;
    }
}
