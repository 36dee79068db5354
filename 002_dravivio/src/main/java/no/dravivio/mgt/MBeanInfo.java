package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.mgt.rule.BusinessRuleDefinition;

/**
 * Describes an MBean class: its attributes, operations and notifications, the classes it extends
 * and the business rules that apply to it. The infos read from the configuration are made
 * immutable; {@link #clone()} gives a mutable copy, with copies of the attribute and operation
 * infos.
 */
public class MBeanInfo extends MBeanMetaEntity {

    private static final long serialVersionUID = 1L;

    private static final MBeanAttributeInfo[] NO_ATTRIBUTES = new MBeanAttributeInfo[0];
    private static final MBeanOperationInfo[] NO_OPERATIONS = new MBeanOperationInfo[0];
    private static final MBeanNotificationInfo[] NO_NOTIFICATIONS = new MBeanNotificationInfo[0];

    private final String className;
    private MBeanAttributeInfo[] attributes = NO_ATTRIBUTES;
    private MBeanOperationInfo[] operations = NO_OPERATIONS;
    private MBeanNotificationInfo[] notifications = NO_NOTIFICATIONS;
    private Set<String> parentClasses = new LinkedHashSet<String>();
    private List<BusinessRuleDefinition> businessRules = new ArrayList<BusinessRuleDefinition>();

    public MBeanInfo(String className, String description) {
        this.className = className;
        setDescription(description);
    }

    /**
     * @param constructors not kept; MBeans are created by their container
     */
    public MBeanInfo(String className, String description, MBeanAttributeInfo[] attributes,
            MBeanOperationInfo[] constructors, MBeanOperationInfo[] operations, MBeanNotificationInfo[] notifications) {
        this(className, description);
        if (attributes != null) {
            this.attributes = attributes;
        }
        if (operations != null) {
            this.operations = operations;
        }
        if (notifications != null) {
            this.notifications = notifications;
        }
    }

    public String getClassName() {
        return className;
    }

    public MBeanAttributeInfo[] getAttributes() {
        return attributes;
    }

    public void setAttributes(MBeanAttributeInfo[] attributes) {
        ensureMutable();
        this.attributes = attributes == null ? NO_ATTRIBUTES : attributes;
    }

    /**
     * The attribute of the name, or null.
     */
    public MBeanAttributeInfo getAttribute(String name) {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].getName().equals(name)) {
                return attributes[i];
            }
        }
        return null;
    }

    /**
     * Adds an attribute, in place of one of the same name.
     */
    public void add(MBeanAttributeInfo attribute) {
        ensureMutable();
        List<MBeanAttributeInfo> list = new ArrayList<MBeanAttributeInfo>();
        for (int i = 0; i < attributes.length; i++) {
            if (!attributes[i].getName().equals(attribute.getName())) {
                list.add(attributes[i]);
            }
        }
        list.add(attribute);
        attributes = list.toArray(new MBeanAttributeInfo[list.size()]);
    }

    /**
     * Removes the attribute of the name.
     *
     * @return the removed attribute, or null
     */
    public MBeanAttributeInfo removeAttribute(String name) {
        ensureMutable();
        MBeanAttributeInfo removed = null;
        List<MBeanAttributeInfo> list = new ArrayList<MBeanAttributeInfo>();
        for (int i = 0; i < attributes.length; i++) {
            if (removed == null && attributes[i].getName().equals(name)) {
                removed = attributes[i];
            } else {
                list.add(attributes[i]);
            }
        }
        attributes = list.toArray(new MBeanAttributeInfo[list.size()]);
        return removed;
    }

    public MBeanOperationInfo[] getOperations() {
        return operations;
    }

    public void setOperations(MBeanOperationInfo[] operations) {
        ensureMutable();
        this.operations = operations == null ? NO_OPERATIONS : operations;
    }

    /**
     * The operation of the name, or null.
     */
    public MBeanOperationInfo getOperation(String name) {
        for (int i = 0; i < operations.length; i++) {
            if (operations[i].getName().equals(name)) {
                return operations[i];
            }
        }
        return null;
    }

    public MBeanNotificationInfo[] getNotifications() {
        return notifications;
    }

    /**
     * The classes this MBean class extends, as the configuration names them.
     */
    public Set<String> getParentClasses() {
        return parentClasses;
    }

    public void setParentClasses(Set<String> parentClasses) {
        ensureMutable();
        this.parentClasses = parentClasses;
    }

    public void addBusinessRule(BusinessRuleDefinition rule) {
        ensureMutable();
        businessRules.add(rule);
    }

    public BusinessRuleDefinition[] getBusinessRuleDefinitions() {
        return businessRules.toArray(new BusinessRuleDefinition[businessRules.size()]);
    }

    /**
     * Makes the attribute and operation infos immutable too.
     */
    @Override
    public void makeImmutable() {
        super.makeImmutable();
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].makeImmutable();
        }
        for (int i = 0; i < operations.length; i++) {
            operations[i].makeImmutable();
        }
    }

    @Override
    public Object clone() {
        MBeanInfo copy = (MBeanInfo) super.clone();
        copy.attributes = new MBeanAttributeInfo[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            copy.attributes[i] = (MBeanAttributeInfo) attributes[i].clone();
        }
        copy.operations = new MBeanOperationInfo[operations.length];
        for (int i = 0; i < operations.length; i++) {
            copy.operations[i] = (MBeanOperationInfo) operations[i].clone();
        }
        copy.parentClasses = new LinkedHashSet<String>(parentClasses);
        copy.businessRules = new ArrayList<BusinessRuleDefinition>(businessRules);
        return copy;
    }

    @Override
    public String toString() {
        return "MBeanInfo[" + className + "]";
    }
}
