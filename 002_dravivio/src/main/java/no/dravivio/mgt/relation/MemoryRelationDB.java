package no.dravivio.mgt.relation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * The relations of one managed resource, kept in memory and indexed by the MBeans playing roles.
 */
public class MemoryRelationDB implements RelationServiceDB {

    private static final Logger log = Logger.getLogger();

    private final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();
    private final Map<MOID, Set<String>> byMoid = new HashMap<MOID, Set<String>>();
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();

    public void addNotificationListener(NotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNotificationListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    public void addRelation(Relation relation) throws InvalidRelationIdException {
        synchronized (this) {
            if (relations.containsKey(relation.getId())) {
                throw new InvalidRelationIdException("Relation " + relation.getId() + " exists");
            }
            relations.put(relation.getId(), relation);
            Role[] roles = relation.getRole();
            for (int i = 0; i < roles.length; i++) {
                Set<String> ids = byMoid.get(roles[i].getRoleValue());
                if (ids == null) {
                    ids = new LinkedHashSet<String>();
                    byMoid.put(roles[i].getRoleValue(), ids);
                }
                ids.add(relation.getId());
            }
        }
        fire(new RelationCreatedNotification(relation));
    }

    public void removeRelation(String relationId) throws RelationNotFoundException {
        Relation relation;
        synchronized (this) {
            relation = relations.remove(relationId);
            if (relation == null) {
                throw new RelationNotFoundException("No relation " + relationId);
            }
            Role[] roles = relation.getRole();
            for (int i = 0; i < roles.length; i++) {
                Set<String> ids = byMoid.get(roles[i].getRoleValue());
                if (ids != null) {
                    ids.remove(relationId);
                    if (ids.isEmpty()) {
                        byMoid.remove(roles[i].getRoleValue());
                    }
                }
            }
        }
        fire(new RelationNotification(RelationNotification.RELATION_REMOVED, relation));
    }

    public synchronized Relation getRelation(String relationId) {
        return relations.get(relationId);
    }

    private void fire(Notification notification) {
        for (NotificationListener l : listeners) {
            try {
                l.handleNotification(notification, null);
            } catch (RuntimeException e) {
                log.error("Relation listener failed on " + notification, e);
            }
        }
    }

    private static boolean any(String s) {
        return s == null || "*".equals(s);
    }

    private synchronized List<Relation> relationsOf(MOID moid) {
        List<Relation> result = new ArrayList<Relation>();
        Set<String> ids = byMoid.get(moid);
        if (ids != null) {
            for (String id : ids) {
                result.add(relations.get(id));
            }
        }
        return result;
    }

    public RelationResult[] getReferencedMBeans(String relationType, String roleFrom, MOID moid, String roleTo,
            String className) {
        List<RelationResult> result = new ArrayList<RelationResult>();
        for (Relation rel : relationsOf(moid)) {
            if (!any(relationType) && !relationType.equals(rel.getRelationTypeName())) {
                continue;
            }
            Role[] roles = rel.getRole();
            boolean plays = false;
            for (int i = 0; i < roles.length && !plays; i++) {
                plays = moid.equals(roles[i].getRoleValue()) && (any(roleFrom) || roleFrom.equals(roles[i].getName()));
            }
            if (!plays) {
                continue;
            }
            for (int i = 0; i < roles.length; i++) {
                Role r = roles[i];
                if (r.getRoleValue().equals(moid) || !(any(roleTo) || roleTo.equals(r.getName()))) {
                    continue;
                }
                if (any(className) || isInstanceOf(r.getRoleValue(), className)) {
                    result.add(new RelationResult(r.getRoleValue(), r.getName(), rel));
                }
            }
        }
        return result.toArray(new RelationResult[result.size()]);
    }

    /**
     * The class itself, or a subclass as the "ManagementServer" service of the process tells.
     */
    static boolean isInstanceOf(MOID moid, String className) {
        if (className.equals(moid.getClassname())) {
            return true;
        }
        ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
        return server != null && moid.getClassname() != null && server.isInstanceOf(moid, className);
    }

    public Map<String, Relation> findReferencingRelations(MOID moid, String relationType, String role) {
        Map<String, Relation> result = new LinkedHashMap<String, Relation>();
        for (Relation rel : relationsOf(moid)) {
            if (!any(relationType) && !relationType.equals(rel.getRelationTypeName())) {
                continue;
            }
            Role[] roles = rel.getRole();
            for (int i = 0; i < roles.length; i++) {
                if (moid.equals(roles[i].getRoleValue()) && (any(role) || role.equals(roles[i].getName()))) {
                    result.put(rel.getId(), rel);
                }
            }
        }
        return result;
    }

    public RelationResult[] queryMBeans(QueryPath path) {
        QueryPathElement[] elements = path.getQueryPathElements();
        Set<MOID> current = new LinkedHashSet<MOID>(startOf(elements[0]));
        Map<MOID, RelationResult> found = new LinkedHashMap<MOID, RelationResult>();
        if (elements.length == 1 && elements[0].namesRelation()) {
            // one element naming a relation: the MBeans related to its MBeans through it
            QueryPathElement e = elements[0];
            for (MOID m : current) {
                RelationResult[] hop = getReferencedMBeans(e.getRelationType(), e.getRoleFrom(), m, e.getRoleTo(), null);
                for (int j = 0; j < hop.length; j++) {
                    if (!found.containsKey(hop[j].getMOID())) {
                        found.put(hop[j].getMOID(), hop[j]);
                    }
                }
            }
            return found.values().toArray(new RelationResult[found.size()]);
        }
        for (int i = 0; i + 1 < elements.length; i++) {
            QueryPathElement from = elements[i];
            QueryPathElement to = elements[i + 1];
            found = new LinkedHashMap<MOID, RelationResult>();
            for (MOID m : current) {
                RelationResult[] hop = getReferencedMBeans(from.getRelationType(), from.getRoleFrom(), m,
                        from.getRoleTo(), null);
                for (int j = 0; j < hop.length; j++) {
                    if (to.matches(hop[j].getMOID()) && !found.containsKey(hop[j].getMOID())) {
                        found.put(hop[j].getMOID(), hop[j]);
                    }
                }
            }
            current = new LinkedHashSet<MOID>(found.keySet());
        }
        if (elements.length < 2) {
            return new RelationResult[0];
        }
        return found.values().toArray(new RelationResult[found.size()]);
    }

    /**
     * The MBeans of this store matching the first element: the MOID itself when complete.
     */
    private synchronized Set<MOID> startOf(QueryPathElement first) {
        MOID start = first.getElementMOID();
        Set<MOID> result = new LinkedHashSet<MOID>();
        if (start != null && start.isComplete()) {
            result.add(start);
        } else {
            for (Iterator<MOID> iter = byMoid.keySet().iterator(); iter.hasNext();) {
                MOID m = iter.next();
                if (first.matches(m)) {
                    result.add(m);
                }
            }
        }
        return result;
    }
}
