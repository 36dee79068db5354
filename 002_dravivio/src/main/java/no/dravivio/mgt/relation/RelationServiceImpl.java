package no.dravivio.mgt.relation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.SynchLoaderManager;

/**
 * The relation service (service "RelationService"). A relation is kept by the relation store of
 * the resource of each of its MBeans, so it is found from either end; creations and removals are
 * also sent to the "NotificationHandler" service. Service properties: "MBeanContainer" and
 * "NotificationHandler" name the services used (these names by default).
 */
public class RelationServiceImpl extends DefaultBaseService implements RelationService {

    private static final Logger log = Logger.getLogger();

    private final Map<String, RelationType> types = new LinkedHashMap<String, RelationType>();
    private MBeanContainer container;
    private NotificationHandler notificationHandler;

    public RelationServiceImpl() {
    }

    /**
     * A service working on the given container, sending to the given handler (may be null).
     */
    public RelationServiceImpl(MBeanContainer container, NotificationHandler handler) {
        this.container = container;
        this.notificationHandler = handler;
    }

    public void init(Properties properties) {
        super.init(properties);
        ServiceLocator locator = ServiceLocator.getInstance();
        container = (MBeanContainer) locator.lookup(properties.getProperty("MBeanContainer", "MBeanContainer"), true);
        notificationHandler = (NotificationHandler) locator.lookup(
                properties.getProperty("NotificationHandler", "NotificationHandler"), false);
    }

    public synchronized void addRelationType(RelationType type) throws InvalidRelationTypeException {
        if (types.containsKey(type.getName())) {
            throw new InvalidRelationTypeException("Relation type " + type.getName() + " exists");
        }
        types.put(type.getName(), type);
    }

    private synchronized RelationType getRelationType(String name) throws RelationTypeNotFoundException {
        RelationType type = types.get(name);
        if (type == null) {
            throw new RelationTypeNotFoundException("No relation type " + name);
        }
        return type;
    }

    private RelationServiceDB getRelationDB(RID rid) {
        ManagedResource resource = container.getMResource(rid);
        return resource == null ? null : resource.getRelationDB();
    }

    /**
     * The stores of the resources of the relation's MBeans, each once.
     */
    private Set<RelationServiceDB> storesOf(Relation relation) {
        Set<RelationServiceDB> dbs = new LinkedHashSet<RelationServiceDB>();
        Role[] roles = relation.getRole();
        for (int i = 0; i < roles.length; i++) {
            RelationServiceDB db = getRelationDB(roles[i].getRoleValue().getResourceId());
            if (db != null) {
                dbs.add(db);
            }
        }
        return dbs;
    }

    public String createRelation(String relationId, String relationType, String role1, MOID moid1, String role2,
            MOID moid2) throws InvalidRelationIdException, RelationTypeNotFoundException, RoleTypeNotFoundException,
            InvalidRoleValueException {
        RelationType type = getRelationType(relationType);
        type.getRoleType(role1);
        type.getRoleType(role2);
        if (moid1 == null || moid2 == null) {
            throw new InvalidRoleValueException("Relation " + relationId + " needs two MBeans");
        }
        Relation relation = new Relation(relationId, relationType, new Role(role1, moid1), new Role(role2, moid2));
        Set<RelationServiceDB> dbs = storesOf(relation);
        if (dbs.isEmpty()) {
            throw new InvalidRoleValueException("Relation " + relationId + " has no MBean of a registered resource");
        }
        int kept = 0;
        for (RelationServiceDB db : dbs) {
            Relation old = db.getRelation(relationId);
            if (old != null && !old.toString().equals(relation.toString())) {
                throw new InvalidRelationIdException("Relation " + relationId + " exists");
            }
            kept += old == null ? 0 : 1;
        }
        // the same relation kept from before a restart by the store of one MBean is made again in
        // the store of the other, made again since; kept by both, it exists
        if (kept > 0 && kept == dbs.size()) {
            throw new InvalidRelationIdException("Relation " + relationId + " exists");
        }
        for (RelationServiceDB db : dbs) {
            if (db.getRelation(relationId) == null) {
                db.addRelation(relation);
            }
        }
        send(new RelationCreatedNotification(relation));
        return relationId;
    }

    /**
     * The relations of the MBean, after its resource's relation loaders for them (if any) have
     * brought them up to date with the equipment.
     */
    public RelationResult[] getReferencedMBeans(String relationType, String roleFrom, MOID moid, String roleTo,
            String className) throws RelationNotFoundException {
        RelationServiceDB db = getRelationDB(moid.getResourceId());
        if (db == null) {
            return new RelationResult[0];
        }
        loadRelations(relationType, roleFrom, moid, roleTo);
        return db.getReferencedMBeans(relationType, roleFrom, moid, roleTo, className);
    }

    private void loadRelations(String relationType, String roleFrom, MOID moid, String roleTo) {
        ManagedResource resource = container.getMResource(moid.getResourceId());
        if (!(resource instanceof AbstractManagedResource)) {
            return;
        }
        SynchLoaderManager loaders = ((AbstractManagedResource) resource).getSynchLoaderManager();
        QueryPath path = new QueryPath(new QueryPathElement[] {
            new QueryPathElement(any(relationType), any(roleFrom), any(roleTo), moid, null), new AnyElement()});
        if (loaders != null && loaders.hasRelationLoader(path)) {
            try {
                resource.queryMBeans(path);
            } catch (RuntimeException e) {
                log.warn("Relations of " + moid + " not loaded", e);
            }
        }
    }

    private static String any(String name) {
        return "*".equals(name) ? null : name;
    }

    public MOID[] getReferencedMBeans(MOID moid, String roleFrom, String roleTo, String className) {
        RelationServiceDB db = getRelationDB(moid.getResourceId());
        RelationResult[] results;
        try {
            results = db == null ? new RelationResult[0] : db.getReferencedMBeans(null, roleFrom, moid, roleTo, className);
        } catch (RelationNotFoundException e) {
            results = new RelationResult[0];
        }
        MOID[] moids = new MOID[results.length];
        for (int i = 0; i < results.length; i++) {
            moids[i] = results[i].getMOID();
        }
        return moids;
    }

    public Map findReferencingRelations(MOID moid, String relationType, String role) {
        RelationServiceDB db = getRelationDB(moid.getResourceId());
        if (db == null) {
            return new LinkedHashMap<String, Relation>();
        }
        return db.findReferencingRelations(moid, relationType, role);
    }

    public void removeRelation(Map relations) throws RelationNotFoundException {
        for (Iterator iter = relations.values().iterator(); iter.hasNext();) {
            Relation relation = (Relation) iter.next();
            boolean removed = false;
            for (RelationServiceDB db : storesOf(relation)) {
                if (db.getRelation(relation.getId()) != null) {
                    db.removeRelation(relation.getId());
                    removed = true;
                }
            }
            if (!removed) {
                throw new RelationNotFoundException("No relation " + relation.getId());
            }
            send(new RelationNotification(RelationNotification.RELATION_REMOVED, relation));
        }
    }

    private void send(RelationNotification notification) {
        if (notificationHandler != null) {
            try {
                notificationHandler.handleNotification(notification, null);
            } catch (RuntimeException e) {
                log.warn("Could not send " + notification, e);
            }
        }
    }
}
