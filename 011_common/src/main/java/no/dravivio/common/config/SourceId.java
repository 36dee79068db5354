package no.dravivio.common.config;

import java.io.Serializable;

/**
 * Name of a config source in three parts, "id.type.ext", e.g. "DEFAULT.mbeans.xml" or
 * "NMServer.services.xml". A template has no id ("services.xml").
 */
public class SourceId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final String ext;

    /**
     * @param id the id, or null for a template
     * @param type the type, e.g. "services"
     * @param ext the extension, e.g. "xml"
     */
    public SourceId(String id, String type, String ext) {
        this.id = id;
        this.type = type;
        this.ext = ext;
    }

    /**
     * @param template gives type and extension
     * @param id the id
     */
    public SourceId(SourceId template, String id) {
        this(id, template.type, template.ext);
    }

    /**
     * Splits a file name: the extension after the last dot, the type after the dot before it, the
     * rest is the id. "a.b.snmp.xml" gives id "a.b", type "snmp", ext "xml"; "services.xml" gives
     * no id.
     *
     * @param fullName the file name
     */
    public SourceId(String fullName) {
        int extDot = fullName.lastIndexOf('.');
        if (extDot < 0) {
            this.id = fullName;
            this.type = null;
            this.ext = null;
            return;
        }
        this.ext = fullName.substring(extDot + 1);
        String rest = fullName.substring(0, extDot);
        int typeDot = rest.lastIndexOf('.');
        if (typeDot < 0) {
            this.id = null;
            this.type = rest;
        } else {
            this.id = rest.substring(0, typeDot);
            this.type = rest.substring(typeDot + 1);
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getExt() {
        return ext;
    }

    /**
     * @return the parts joined by dots, leaving out those missing
     */
    public String getFullName() {
        StringBuffer sb = new StringBuffer();
        append(sb, id);
        append(sb, type);
        append(sb, ext);
        return sb.toString();
    }

    /**
     * @param template a template
     * @return true when type and extension are those of the template
     */
    public boolean matches(SourceId template) {
        return same(type, template.type) && same(ext, template.ext);
    }

    private static void append(StringBuffer sb, String part) {
        if (part != null) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(Object o) {
        return o instanceof SourceId && getFullName().equals(((SourceId) o).getFullName());
    }

    public int hashCode() {
        return getFullName().hashCode();
    }

    public String toString() {
        return getFullName();
    }
}
