package no.dravivio.client.appl.mgttree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.Expression;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * One element of a management tree definition (<code>&lt;id&gt;.tree.xml</code>): how the
 * children of a tree node are found. The kinds are
 * <ul>
 * <li>0 root: the tree root object; its queries give the first level;</li>
 * <li>1 folder: a fixed object (its moid) shown as a child, with children from its queries;</li>
 * <li>2 query: the objects matching a MOID pattern (class, oid, rid; missing parts match
 * anything, a missing rid is the parent's resource);</li>
 * <li>3 relation: the objects related to the parent (or to the "from" object) by a relation
 * type and roles, parent to child by default, narrowed by the moid pattern;</li>
 * <li>4 recursive: a relation followed again from each result, up to the maximum depth.</li>
 * </ul>
 * Results can be limited to classes (class tags) and cut by excludes (class, oid and an
 * expression over the object's attributes). A result's children come from the element that
 * found it.
 */
public class ManagementTreeQueryNode {

    public static final int ROOT = 0;
    public static final int FOLDER = 1;
    public static final int QUERY = 2;
    public static final int RELATION = 3;
    public static final int RECURSIVE = 4;

    /**
     * A result left out of the tree: of the class (if given), with the oid (if given) and for
     * which the condition holds over the object's attributes (if given).
     */
    public static class ExcludeInfo {
        public String className;
        public String oid;
        private Expression condition;

        public void setCondition(String condition) {
            this.condition = null;
            if (condition != null && condition.trim().length() > 0) {
                try {
                    this.condition = Expression.create(condition);
                } catch (Exception e) {
                    Logger.getLogger().error("Illegal exclude condition: " + condition, e);
                }
            }
        }

        boolean excludes(MOID moid) {
            if (className != null && !className.equals(moid.getClassname())) {
                return false;
            }
            if (oid != null && !oid.equals(String.valueOf(moid.getObjectId()))) {
                return false;
            }
            if (condition == null) {
                return true;
            }
            try {
                Map attrs = MgtUtil.getInstance().getAttributes(moid);
                return Boolean.TRUE.equals(condition.evaluate(new HashMap(attrs)));
            } catch (Exception e) {
                Logger.getLogger().warn("Unable to check exclude condition on " + moid, e);
                return false;
            }
        }
    }

    private int kind;
    private ManagementTreeQueryNode parentNode;
    private List<ManagementTreeQueryNode> queries = new ArrayList<ManagementTreeQueryNode>();
    private MOID moid;
    private MOID fromMoid;
    private Integer maxDepth;
    private List<String> classes = new ArrayList<String>();
    private List<ExcludeInfo> excludes = new ArrayList<ExcludeInfo>();
    private ArrayList filter;
    private String parentClass;
    private String relationType;
    private String roleFrom = "parent";
    private String roleTo = "child";

    public ManagementTreeQueryNode(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    // ------------------------------------------------------------ building

    public void addQuery(ManagementTreeQueryNode node) {
        node.parentNode = this;
        queries.add(node);
    }

    public ManagementTreeQueryNode getParentNode() {
        return parentNode;
    }

    public void addClass(String cls) {
        classes.add(cls);
    }

    public void addExclude(ExcludeInfo info) {
        excludes.add(info);
    }

    public void setMaxDepth(Integer depth) {
        this.maxDepth = depth;
    }

    public void setMoid(MOID moid) {
        this.moid = moid;
    }

    public void setMoid(String cls, String oid, String rid) {
        this.moid = pattern(cls, oid, rid);
    }

    public void setFromMoid(MOID moid) {
        this.fromMoid = moid;
    }

    public void setFromMoid(String cls, String oid, String rid) {
        this.fromMoid = pattern(cls, oid, rid);
    }

    private static String part(String s) {
        return s == null || s.length() == 0 || "*".equals(s) ? null : s;
    }

    private static MOID pattern(String cls, String oid, String rid) {
        String r = part(rid);
        return new MOID(part(cls), part(oid), r != null ? new RID(r) : null);
    }

    /**
     * The index filter of the related objects (their leading index parts).
     */
    public void setFilter(ArrayList filter) {
        this.filter = filter;
    }

    /**
     * Follow the relation only from parents of this class.
     */
    public void setParent(String cls) {
        this.parentClass = cls;
    }

    public void setType(String name, String from, String to) {
        this.relationType = part(name);
        if (from != null) {
            this.roleFrom = from;
        }
        if (to != null) {
            this.roleTo = to;
        }
    }

    // ------------------------------------------------------------ state

    public MOID getMoid() {
        return moid;
    }

    public boolean hasQuery() {
        return !queries.isEmpty() || kind == RECURSIVE;
    }

    public boolean isFolder() {
        return kind == FOLDER;
    }

    // ------------------------------------------------------------ querying

    /**
     * The children of a tree node showing parent: the results of this element's queries (and,
     * for a recursive element, of itself), duplicates kept. For each result the element that
     * found it is added to qNodes, in the same order; qNodes may be null.
     */
    public MOIDList queryAllNodes(GUIMOID parent, ArrayList qNodes) {
        MOIDList result = new MOIDList();
        if (kind == RECURSIVE) {
            collect(this, parent, result, qNodes);
        }
        for (Iterator<ManagementTreeQueryNode> i = queries.iterator(); i.hasNext();) {
            collect(i.next(), parent, result, qNodes);
        }
        return result;
    }

    private static void collect(ManagementTreeQueryNode q, MOID parent, MOIDList result, ArrayList qNodes) {
        MOIDList found;
        try {
            found = q.execute(parent);
        } catch (Exception e) {
            Logger.getLogger().error("Management tree query failed below " + parent, e);
            return;
        }
        if (found == null) {
            return;
        }
        for (Iterator i = found.iterator(); i.hasNext();) {
            MOID m = (MOID) i.next();
            if (q.accepts(m)) {
                result.add(m);
                if (qNodes != null) {
                    qNodes.add(q);
                }
            }
        }
    }

    /**
     * The objects this element finds below the parent.
     */
    MOIDList execute(MOID parent) throws Exception {
        switch (kind) {
        case FOLDER: {
            MOIDList l = new MOIDList();
            if (moid != null) {
                l.add(moid);
            }
            return l;
        }
        case QUERY: {
            MOID p = moid != null ? moid : MOID.NULL;
            if (p.getResourceId() == null && parent != null) {
                p = new MOID(p.getClassname(), p.getObjectId() != null ? p.getObjectId().toString() : null, parent.getResourceId());
            }
            return MgtUtil.getInstance().getMgtService().queryMBeans(p);
        }
        case RELATION:
        case RECURSIVE: {
            MOID from = fromMoid != null ? fromMoid : parent;
            if (from == null || (parentClass != null && !parentClass.equals(from.getClassname()))) {
                return new MOIDList();
            }
            if (kind == RECURSIVE && maxDepth != null && depthBelowStart(parent) >= maxDepth.intValue()) {
                return new MOIDList();
            }
            AttributeList attrs = null;
            if (filter != null && !filter.isEmpty()) {
                attrs = new AttributeList();
                attrs.add(QueryPathElement.CONTEXT_FILTER, filter);
            }
            QueryPathElement[] path = new QueryPathElement[] {
                new QueryPathElement(relationType, roleFrom, roleTo, from, null),
                new QueryPathElement(null, null, null, moid != null ? moid : MOID.NULL, attrs)
            };
            return MgtUtil.getInstance().getMgtService().queryMBeans(new QueryPath(path));
        }
        default:
            return new MOIDList();
        }
    }

    /**
     * How many objects of the recursion's target class lie above the parent in a row (the
     * parent included): the levels the recursion has gone down. Without a target class it is 0.
     */
    private int depthBelowStart(MOID parent) {
        String cls = moid != null ? moid.getClassname() : null;
        int depth = 0;
        MOID m = parent;
        while (cls != null && m != null && cls.equals(m.getClassname()) && depth < 64) {
            depth++;
            MOIDList up = MgtUtil.getInstance().getImmediateParents(m);
            m = up != null && !up.isEmpty() ? (MOID) up.get(0) : null;
        }
        return depth;
    }

    /**
     * Whether a found object is kept: of one of the classes when classes are given, and not
     * excluded.
     */
    boolean accepts(MOID m) {
        if (m == null) {
            return false;
        }
        if (!classes.isEmpty() && !classes.contains(m.getClassname())) {
            return false;
        }
        for (Iterator<ExcludeInfo> i = excludes.iterator(); i.hasNext();) {
            if (i.next().excludes(m)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a query of this element or below it may find the object, judged by class: used
     * to refresh only the tree nodes a new object can appear under.
     */
    public boolean queryCanResultIn(MOID m) {
        if (m == null) {
            return false;
        }
        for (Iterator<ManagementTreeQueryNode> i = queries.iterator(); i.hasNext();) {
            if (i.next().mayFind(m)) {
                return true;
            }
        }
        return kind == RECURSIVE && mayFind(m);
    }

    private boolean mayFind(MOID m) {
        if (!classes.isEmpty()) {
            return classes.contains(m.getClassname());
        }
        String cls = moid != null ? moid.getClassname() : null;
        return cls == null || cls.equals(m.getClassname());
    }
}
