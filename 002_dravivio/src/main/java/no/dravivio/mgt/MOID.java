package no.dravivio.mgt;

import java.io.Serializable;

/**
 * Managed object identifier: class name, object id and resource id of an MBean instance.
 * Any part may be null; a MOID with null parts is a query pattern. The string form is
 * <tt>MOID[classname,objectid,resourceid]</tt> with empty text for a null part, e.g.
 * <tt>MOID[no.dravivio.coreim.sysmgt.TMNSystem,SystemManagement,DBResource]</tt>.
 */
public class MOID implements Serializable, Comparable<MOID> {

    private static final long serialVersionUID = 1L;

    private static final String PREFIX = "MOID[";

    /**
     * The MOID with all parts null.
     */
    public static final MOID NULL = new MOID(null, null, null);

    private final String classname;
    private final OID objectId;
    private final RID resourceId;

    public MOID(String classname, String objectId, RID resourceId) {
        this.classname = classname;
        this.objectId = objectId == null ? null : new OID(objectId);
        this.resourceId = resourceId;
    }

    /**
     * Parses the string form; see {@link #createMOID(String)}.
     */
    public MOID(String moid) {
        MOID m = createMOID(moid);
        this.classname = m.classname;
        this.objectId = m.objectId;
        this.resourceId = m.resourceId;
    }

    /**
     * Parses <tt>MOID[classname,objectid,resourceid]</tt>. The class name ends at the first comma
     * and the resource id starts after the last one, so an object id may hold commas. With one
     * part only the class name is set, with two the resource id is null. Empty parts and "null"
     * are null.
     *
     * @throws IllegalArgumentException if the text is not of the MOID form
     */
    public static MOID createMOID(String str) {
        if (!isMOID(str)) {
            throw new IllegalArgumentException("Not a MOID: " + str);
        }
        String body = str.trim();
        body = body.substring(PREFIX.length(), body.length() - 1);
        String cls;
        String oid = null;
        String rid = null;
        int first = body.indexOf(',');
        if (first < 0) {
            cls = body;
        } else {
            cls = body.substring(0, first);
            int last = body.lastIndexOf(',');
            if (last == first) {
                oid = body.substring(first + 1);
            } else {
                oid = body.substring(first + 1, last);
                rid = body.substring(last + 1);
            }
        }
        cls = part(cls);
        oid = part(oid);
        rid = part(rid);
        return new MOID(cls, oid, rid == null ? null : new RID(rid));
    }

    private static String part(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return (s.length() == 0 || s.equals("null")) ? null : s;
    }

    /**
     * True if the text has the MOID string form.
     */
    public static boolean isMOID(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        return s.startsWith(PREFIX) && s.endsWith("]");
    }

    public String getClassname() {
        return classname;
    }

    public OID getObjectId() {
        return objectId;
    }

    public RID getResourceId() {
        return resourceId;
    }

    /**
     * The leading context of the object id, e.g. "&lt;LANX&gt;" for "&lt;LANX&gt;3.1", or the
     * empty string when the object id has none.
     */
    public String getContext() {
        if (objectId != null) {
            String id = objectId.getId();
            if (id != null && id.startsWith("<")) {
                int end = id.indexOf('>');
                if (end > 0) {
                    return id.substring(0, end + 1);
                }
            }
        }
        return "";
    }

    /**
     * True when all three parts are null.
     */
    public boolean isNull() {
        return classname == null && objectId == null && resourceId == null;
    }

    /**
     * True when all three parts are set.
     */
    public boolean isComplete() {
        return classname != null && objectId != null && resourceId != null;
    }

    public int compareTo(MOID o) {
        int c = compare(classname, o.classname);
        if (c == 0) {
            c = compare(objectId == null ? null : objectId.getId(), o.objectId == null ? null : o.objectId.getId());
        }
        if (c == 0) {
            c = compare(resourceId == null ? null : resourceId.getId(), o.resourceId == null ? null : o.resourceId.getId());
        }
        return c;
    }

    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MOID)) {
            return false;
        }
        MOID m = (MOID) o;
        return eq(classname, m.classname) && eq(objectId, m.objectId) && eq(resourceId, m.resourceId);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = classname == null ? 0 : classname.hashCode();
        h = h * 31 + (objectId == null ? 0 : objectId.hashCode());
        return h * 31 + (resourceId == null ? 0 : resourceId.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(PREFIX);
        sb.append(classname == null ? "" : classname).append(',');
        sb.append(objectId == null ? "" : objectId.getId()).append(',');
        sb.append(resourceId == null ? "" : resourceId.getId()).append(']');
        return sb.toString();
    }
}
