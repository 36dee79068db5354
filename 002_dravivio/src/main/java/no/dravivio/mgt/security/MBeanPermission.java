package no.dravivio.mgt.security;

import java.security.Permission;

import no.dravivio.common.security.CompositablePermission;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Permission to act on MBeans. The actions are "read", "write", "create", "delete" and "invoke".
 * <p>
 * In a policy the name is a class name pattern (see {@link NegatablePermission}); a name
 * "class.member" stands for one attribute or operation of the class. A permission asked for on
 * an MBean is named after the class of its MOID, and after the attribute or method when one is
 * given. A write of several attributes is checked attribute by attribute.
 */
public class MBeanPermission extends NegatablePermission implements CompositablePermission {
    private static final long serialVersionUID = 1L;

    private MOID moid;
    private String member;
    private String method;
    private AttributeList attributes;
    private Object[] args;

    /**
     * A permission on the classes the name matches, as written in a policy.
     */
    public MBeanPermission(String name, String actions) {
        super(name, actions);
    }

    public MBeanPermission(MOID moid, String actions) {
        this(moid, (String) null, (Object[]) null, actions);
    }

    /**
     * A permission on one attribute of an MBean.
     */
    public MBeanPermission(MOID moid, String attribute, String actions) {
        this(moid, attribute, (Object[]) null, actions);
    }

    /**
     * A permission on the given attributes of an MBean (e.g. to write them).
     */
    public MBeanPermission(MOID moid, AttributeList attributes, String actions) {
        this(moid, (String) null, (Object[]) null, actions);
        this.attributes = attributes;
    }

    /**
     * A permission on an MBean with the parameters of the call (e.g. of a create).
     */
    public MBeanPermission(MOID moid, Object[] params, String actions) {
        this(moid, (String) null, params, actions);
    }

    /**
     * A permission on one member (an attribute or a method) of an MBean, with the call's arguments.
     */
    public MBeanPermission(MOID moid, String member, Object[] args, String actions) {
        super(nameOf(moid, member), actions);
        this.moid = moid;
        this.member = member;
        this.args = args;
    }

    private static String nameOf(MOID moid, String member) {
        String name = moid == null || moid.getClassname() == null ? "" : moid.getClassname();
        if (member != null) {
            name = name + "." + member;
        }
        return name;
    }

    public MOID getMoid() {
        return moid;
    }

    /**
     * @return the attribute or method the permission is about, or null
     */
    public String getMember() {
        return member;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Names the method of an invoke permission.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public AttributeList getAttributes() {
        return attributes;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * @return one permission per attribute when the permission holds attributes, else itself
     */
    public Permission[] getCompositeElements() {
        if (attributes == null || attributes.isEmpty()) {
            return new Permission[] {this};
        }
        Permission[] result = new Permission[attributes.size()];
        for (int i = 0; i < result.length; i++) {
            Attribute att = attributes.get(i);
            result[i] = new MBeanPermission(moid, att.getName(), getActions());
        }
        return result;
    }
}
