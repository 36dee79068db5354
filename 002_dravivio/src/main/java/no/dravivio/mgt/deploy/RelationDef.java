package no.dravivio.mgt.deploy;

import java.io.Serializable;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * A relation loader of an equipment loader configuration ("relationLoader"): the relations of a
 * type between two classes, by roles, that the loader class finds on the equipment.
 */
public class RelationDef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String relationType;
    private final String fromClass;
    private final String fromRole;
    private final String toRole;
    private final String toClass;
    private final String loaderClass;
    private final AttributeList attributes;

    public RelationDef(String relationType, String fromClass, String fromRole, String toRole, String toClass,
            String loaderClass, AttributeList attributes) {
        this.relationType = relationType;
        this.fromClass = fromClass;
        this.fromRole = fromRole;
        this.toRole = toRole;
        this.toClass = toClass;
        this.loaderClass = loaderClass;
        this.attributes = attributes == null ? new AttributeList() : attributes;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getFromClass() {
        return fromClass;
    }

    public String getFromRole() {
        return fromRole;
    }

    public String getToRole() {
        return toRole;
    }

    public String getToClass() {
        return toClass;
    }

    public String getRelationLoaderClass() {
        return loaderClass;
    }

    /**
     * @return the loader's parameters (the "attribute" elements)
     */
    public AttributeList getAttributeList() {
        return attributes;
    }

    /**
     * @return the id of the relation: type, classes and roles; one loader per id
     */
    public String getRelationDefId() {
        return relationType + ":" + fromClass + "." + fromRole + "->" + toClass + "." + toRole;
    }

    /**
     * @return the definition as written in the configuration, for messages
     */
    public String getXMLRepresentation() {
        StringBuffer sb = new StringBuffer("<relationLoader");
        attr(sb, "relationType", relationType);
        attr(sb, "fromClass", fromClass);
        attr(sb, "fromRole", fromRole);
        attr(sb, "toRole", toRole);
        attr(sb, "toClass", toClass);
        attr(sb, "loaderclass", loaderClass);
        sb.append(">");
        for (int i = 0; i < attributes.size(); i++) {
            Attribute att = attributes.get(i);
            sb.append("<attribute name=\"").append(att.getName()).append("\" value=\"").append(att.getValue()).append("\"/>");
        }
        return sb.append("</relationLoader>").toString();
    }

    static void attr(StringBuffer sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(value).append('"');
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof RelationDef && getRelationDefId().equals(((RelationDef) obj).getRelationDefId());
    }

    public int hashCode() {
        return getRelationDefId().hashCode();
    }

    public String toString() {
        return "RelationDef[" + getRelationDefId() + "]";
    }
}
