package no.dravivio.mgt.deploy;

import java.io.Serializable;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * An instance loader of an equipment loader configuration ("instanceLoader"): the loader class
 * that finds the instances of a bean class on the equipment.
 */
public class InstanceDef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String instanceClass;
    private final AttributeList attributes;
    private boolean autoInit = false;

    /**
     * @param className     the bean class whose instances are loaded
     * @param instanceClass the loader class
     * @param attributes    the loader's parameters
     */
    public InstanceDef(String className, String instanceClass, AttributeList attributes) {
        this.className = className;
        this.instanceClass = instanceClass;
        this.attributes = attributes == null ? new AttributeList() : attributes;
    }

    public String getClassName() {
        return className;
    }

    public String getInstanceClass() {
        return instanceClass;
    }

    public AttributeList getAttributeList() {
        return attributes;
    }

    /**
     * @param autoInit true to load the instances when the equipment is loaded
     */
    public void setAutoInit(boolean autoInit) {
        this.autoInit = autoInit;
    }

    public boolean getAutoInit() {
        return autoInit;
    }

    /**
     * @return the definition as written in the configuration, for messages
     */
    public String getXMLRepresentation() {
        StringBuffer sb = new StringBuffer("<instanceLoader");
        RelationDef.attr(sb, "beanclass", className);
        RelationDef.attr(sb, "loaderclass", instanceClass);
        if (autoInit) {
            RelationDef.attr(sb, "autoinit", "true");
        }
        sb.append(">");
        for (int i = 0; i < attributes.size(); i++) {
            Attribute att = attributes.get(i);
            sb.append("<attribute name=\"").append(att.getName()).append("\" value=\"").append(att.getValue()).append("\"/>");
        }
        return sb.append("</instanceLoader>").toString();
    }

    public String toString() {
        return "InstanceDef[" + className + "," + instanceClass + "]";
    }
}
