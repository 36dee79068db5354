package no.dravivio.mgt.query;

import java.io.Serializable;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * One step of a {@link QueryPath}: the MBeans it stands for (a MOID whose null parts match
 * anything) and, towards the next step, the relation to follow: its type and the roles this step
 * and the next play (null for any). The attributes narrow the MBeans, e.g. "CONTEXT_FILTER" gives
 * the leading index parts they must have.
 */
public class QueryPathElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The attribute giving the index filter of the MBeans. */
    public static final String CONTEXT_FILTER = "CONTEXT_FILTER";

    private String relationType;
    private String roleFrom;
    private String roleTo;
    private MOID elementMOID;
    private AttributeList attributeList;
    private boolean includeSubclasses;

    public QueryPathElement() {
        this(null, null, null, MOID.NULL, null);
    }

    public QueryPathElement(String relationType, String roleFrom, String roleTo, MOID elementMOID,
            AttributeList attributeList) {
        this.relationType = relationType;
        this.roleFrom = roleFrom;
        this.roleTo = roleTo;
        this.elementMOID = elementMOID == null ? MOID.NULL : elementMOID;
        this.attributeList = attributeList;
    }

    public String getRelationType() {
        return relationType;
    }

    /**
     * @return true when the step names a relation to follow (a relation type or a role)
     */
    public boolean namesRelation() {
        return relationType != null || roleFrom != null || roleTo != null;
    }

    public String getRoleFrom() {
        return roleFrom;
    }

    public String getRoleTo() {
        return roleTo;
    }

    public MOID getElementMOID() {
        return elementMOID;
    }

    public void setElementMOID(MOID moid) {
        this.elementMOID = moid == null ? MOID.NULL : moid;
    }

    public AttributeList getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(AttributeList attributeList) {
        this.attributeList = attributeList;
    }

    /**
     * Whether MBeans of subclasses of the element's class are included.
     */
    public boolean includeSubclasses() {
        return includeSubclasses;
    }

    public void setIncludeSubclasses(boolean includeSubclasses) {
        this.includeSubclasses = includeSubclasses;
    }

    /**
     * True if the MBean fits the element's MOID (a null part matches anything) and its index
     * filter.
     */
    public boolean matches(MOID moid) {
        if (moid == null) {
            return false;
        }
        MOID e = elementMOID;
        if (e.getClassname() != null && !e.getClassname().equals(moid.getClassname())) {
            return false;
        }
        if (e.getObjectId() != null && !e.getObjectId().equals(moid.getObjectId())) {
            return false;
        }
        if (e.getResourceId() != null && !e.getResourceId().equals(moid.getResourceId())) {
            return false;
        }
        String filter = getContextFilter();
        if (filter != null && filter.length() > 0) {
            String oid = moid.getObjectId() == null ? "" : moid.getObjectId().getId();
            String index = oid.substring(oid.lastIndexOf(':') + 1);
            return index.equals(filter) || index.startsWith(filter + ".");
        }
        return true;
    }

    /**
     * The index filter, or null.
     */
    public String getContextFilter() {
        if (attributeList == null) {
            return null;
        }
        Object f = attributeList.getValue(CONTEXT_FILTER);
        return f == null ? null : f.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(elementMOID);
        if (relationType != null || roleFrom != null || roleTo != null) {
            sb.append('{').append(relationType).append(':').append(roleFrom).append("->").append(roleTo).append('}');
        }
        if (attributeList != null && !attributeList.isEmpty()) {
            sb.append(attributeList.getMap());
        }
        return sb.toString();
    }
}
