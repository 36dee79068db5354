package no.dravivio.mgt.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.Role;

/**
 * Answers the queries of a resource for some MBean classes, e.g. by reading what the NE has and
 * bringing the resource's MBeans and relations ("AXXRelation", "parent" to "child") in line first.
 * A loader registers the paths it answers: a class (a query of one element of that class) or a
 * pair of classes (a path from the first to the second, null for any second).
 */
public abstract class Loader {

    private static final Logger log = Logger.getLogger();

    /** The relation type the loaders build. */
    public static final String RELATION_TYPE = "AXXRelation";

    protected ManagedResource resource;

    private final List<String> singles = new ArrayList<String>();
    private final List<String[]> pairs = new ArrayList<String[]>();

    public void setResource(ManagedResource resource) {
        this.resource = resource;
    }

    /**
     * Answers queries of one element of the class.
     */
    protected void registerPattern(String classname) {
        singles.add(classname);
    }

    /**
     * Answers paths from the first class to the second; null for the second matches any.
     */
    protected void registerPattern(String fromClass, String toClass) {
        pairs.add(new String[]{fromClass, toClass});
    }

    /**
     * True if the loader answers the path.
     */
    public boolean matches(QueryPath path) {
        QueryPathElement[] e = path.getQueryPathElements();
        if (e == null || e.length == 0) {
            return false;
        }
        String first = e[0].getElementMOID().getClassname();
        if (e.length == 1) {
            return first != null && singles.contains(first);
        }
        String second = e[1].getElementMOID().getClassname();
        for (String[] p : pairs) {
            if (p[0].equals(first) && (p[1] == null || p[1].equals(second))) {
                return true;
            }
        }
        return false;
    }

    public abstract MOIDList queryMBeans(QueryPath query);

    /**
     * True if the resource has the MBean of the class and object id.
     */
    protected boolean foundInstance(String classname, String oid) {
        return existsInDB(new MOID(classname, oid, resource.getRID()));
    }

    protected boolean existsInDB(MOID moid) {
        return !resource.getContainerDB().find(moid, (QueryPath) null).isEmpty();
    }

    /**
     * Creates the MBean in the resource.
     *
     * @return its MOID
     */
    protected MOID createInDB(MOID moid) throws InstanceAlreadyExistsException, MBeanException {
        Mo mo = resource.getContainerDB().create(moid);
        return mo == null ? moid : mo.getId();
    }

    /**
     * Relates parent and child; the relation id is the parent's and child's object ids and the
     * parent's resource id.
     */
    protected void addRelation(MOID parent, MOID child) throws InvalidRelationIdException {
        String id = parent.getObjectId().getId() + ":" + child.getObjectId().getId() + ":"
                + parent.getResourceId().getId();
        resource.getRelationDB().addRelation(new Relation(id, RELATION_TYPE, new Role("parent", parent),
                new Role("child", child)));
    }

    /**
     * The children of the MBean.
     */
    protected MOIDList getChildren(MOID parent) {
        MOIDList result = new MOIDList();
        try {
            RelationResult[] r = resource.getRelationDB().getReferencedMBeans(RELATION_TYPE, "parent", parent, "child",
                    null);
            for (int i = 0; i < r.length; i++) {
                result.add(r[i].getMOID());
            }
        } catch (RelationNotFoundException e) {
            log.debug("No children of " + parent, e);
        }
        return result;
    }

    /**
     * The MBean and all below it.
     */
    protected MOIDList getSubtree(MOID root) {
        return getSubtree(root, true);
    }

    /**
     * All MBeans below the MBean, children before their own children, with the MBean itself
     * first if asked for.
     */
    protected MOIDList getSubtree(MOID root, boolean includeRoot) {
        MOIDList result = new MOIDList();
        if (includeRoot) {
            result.add(root);
        }
        List<MOID> todo = new ArrayList<MOID>(getChildren(root));
        while (!todo.isEmpty()) {
            MOID m = todo.remove(0);
            if (!result.contains(m) && !m.equals(root)) {
                result.add(m);
                todo.addAll(getChildren(m));
            }
        }
        return result;
    }

    /**
     * Deletes the MBeans and their relations.
     */
    protected void remove(Collection moids) {
        performRollback(new ArrayList(moids));
    }

    /**
     * Undoes a load that failed half way: deletes the MBeans created and their relations.
     */
    protected void performRollback(ArrayList created) {
        for (Iterator iter = created.iterator(); iter.hasNext();) {
            MOID moid = (MOID) iter.next();
            try {
                RelationResult[] r = resource.getRelationDB().getReferencedMBeans(RELATION_TYPE, "*", moid, "*", "*");
                for (int i = 0; i < r.length; i++) {
                    resource.getRelationDB().removeRelation(r[i].getRelationId());
                }
                resource.getContainerDB().delete(moid);
            } catch (Exception e) {
                log.warn("Rollback could not remove " + moid, e);
            }
        }
        created.clear();
    }
}
