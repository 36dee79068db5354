package no.dravivio.mgt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.customatt.CustomAttributeGetter;
import no.dravivio.mgt.customatt.CustomAttributeSetter;
import no.dravivio.mgt.customatt.CustomOperation;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
 * The MBean of the configured MBean classes. Its attributes come, in this order, from a public
 * getter or setter of a subclass (getX, isX, setX), from a custom implementation named in the
 * configuration, or from the managed resource, which holds the values of all other attributes.
 * Values set are checked against the constraints of their attributes first; values written to the
 * resource are announced by an attribute value change notification. Operations are the custom
 * operations of the configuration, public methods of the class, or operations of the resource.
 */
public class DefaultDynamicMBean extends AbstractDynamicMBean {

    private static final Logger log = Logger.getLogger();

    public DefaultDynamicMBean(MBeanInfo info) {
        super(info);
    }

    /**
     * The context the container gave this MBean.
     */
    public MBeanContext getContext() {
        return context;
    }

    // ---------------------------------------------------------------- attributes

    /**
     * @throws AttributeOperationException if the getter fails with a checked exception
     */
    public Object getAttribute(String attribute) {
        return localAttribute(attribute);
    }

    /**
     * The value of an attribute that is not read from the resource (getAttributes reads these
     * here, not through getAttribute, which a subclass may answer through getAttributes).
     */
    private Object localAttribute(String attribute) {
        if ("Id".equals(attribute)) {
            return getId();
        }
        Method getter = hasLocalGetter(attribute) ? localGetter(attribute) : null;
        if (getter != null) {
            try {
                return call(getter, new Object[0]);
            } catch (MBeanException e) {
                throw new AttributeOperationException(moid, attribute, e.getMessage(), e.getTargetException());
            }
        }
        return defaultGetObject(attribute);
    }

    /**
     * The attributes of the names, all attributes of the MBeanInfo for null. An attribute that
     * cannot be read gets the exception as value, and the list is marked to contain one.
     */
    public AttributeList getAttributes(String[] attributes) {
        String[] names = attributes != null ? attributes : allAttributeNames();
        AttributeList result = new AttributeList();
        List<String> fromResource = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            MBeanAttributeInfo info = attributeInfo(name);
            boolean local = "Id".equals(name) || (hasLocalGetter(name) && localGetter(name) != null)
                    || (info != null && info.getCustomGetter() != null);
            if (!local) {
                fromResource.add(name);
            }
        }
        AttributeList resourceValues = new AttributeList();
        if (!fromResource.isEmpty()) {
            try {
                resourceValues = resourceGetAttributes(moid, fromResource.toArray(new String[fromResource.size()]));
            } catch (RuntimeException e) {
                log.debug("Resource failed reading " + fromResource + " of " + moid, e);
                for (String name : fromResource) {
                    resourceValues.add(name, e);
                }
                result.setContainsException(true);
            }
            if (resourceValues == null) {
                resourceValues = new AttributeList();
            }
            if (resourceValues.containsException()) {
                result.setContainsException(true);
            }
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (fromResource.contains(name)) {
                Attribute a = resourceValues.getAttribute(name);
                if (a != null) {
                    result.add(name, convert(name, a.getValue(), true));
                }
            } else {
                try {
                    result.add(name, localAttribute(name));
                } catch (Exception e) {
                    log.debug("Failed reading " + name + " of " + moid, e);
                    result.add(name, e);
                    result.setContainsException(true);
                }
            }
        }
        return result;
    }

    /**
     * Sets one attribute as {@link #setAttributes} does, without what a subclass's setAttributes
     * adds (e.g. MonitorConfig's rescheduling: the PM manager sets a monitor's run times this way).
     */
    public void setAttribute(Attribute attribute) throws MBeanException {
        AttributeList list = new AttributeList();
        list.add(attribute);
        set(list);
    }

    /**
     * Checks every attribute first: it must belong to the MBean, its declared class must hold its
     * value (or the plain value of an enumeration given) and the value must meet the attribute's
     * constraint. Then each is set by its setter, its custom setter or in the resource.
     *
     * @return the attributes set
     * @throws AttributeNotFoundException for an attribute the MBean does not have
     * @throws InvalidAttributeValueException for a value the attribute's declared class can't hold
     * @throws no.dravivio.common.msg.ValidationException for a value outside the constraint
     */
    public AttributeList setAttributes(AttributeList attributes) throws MBeanException {
        return set(attributes);
    }

    private AttributeList set(AttributeList attributes) throws MBeanException {
        MBeanInfo info = getMBeanInfo();
        if (info != null) {
            for (Attribute a : attributes) {
                MBeanAttributeInfo ai = info.getAttribute(a.getName());
                if (ai == null) {
                    throw new AttributeNotFoundException(a.getName(), "No attribute " + a.getName() + " in "
                            + info.getClassName());
                }
                Object v = a.getValue();
                if (!ai.holds(v) && !(v instanceof AxxValue && ai.holds(((AxxValue) v).getValue()))) {
                    throw new InvalidAttributeValueException("A " + v.getClass().getName() + " is no value of "
                            + a.getName() + " (" + ai.getType() + ")");
                }
            }
            validate(info, attributes);
        }
        AttributeList toResource = new AttributeList();
        for (Attribute a : attributes) {
            String name = a.getName();
            Object value = a.getValue();
            Method setter = hasLocalSetter(name) ? localSetter(name, value) : null;
            if (setter == null && value instanceof AxxValue && hasLocalSetter(name)) {
                value = ((AxxValue) value).getValue();
                setter = localSetter(name, value);
            }
            MBeanAttributeInfo ai = attributeInfo(name);
            CustomAttributeSetter custom = ai == null ? null : ai.getCustomSetter();
            if (setter != null) {
                call(setter, new Object[]{value});
            } else if (custom != null) {
                custom.setAttribute(moid, name, a.getValue(), context);
            } else {
                toResource.add(a);
            }
        }
        if (!toResource.isEmpty()) {
            resourceSetAttributes(moid, toResource);
            sendAVC(moid, toResource);
        }
        setLastSetTimeStamp(System.currentTimeMillis());
        return attributes;
    }

    /**
     * Checks a value against the constraint of the named attribute.
     *
     * @throws no.dravivio.common.msg.ValidationException if the constraint does not allow it
     */
    public void validate(String attribute, Object value) {
        MBeanAttributeInfo info = attributeInfo(attribute);
        if (info != null) {
            validate(info, value);
        }
    }

    /**
     * The value of an attribute without the subclass getter: from its custom getter, else from
     * the resource. The custom getter gets the values of its required attributes and the
     * attribute's own value in the resource, when the resource has one.
     */
    protected Object defaultGetObject(String attribute) {
        MBeanAttributeInfo info = attributeInfo(attribute);
        CustomAttributeGetter custom = info == null ? null : info.getCustomGetter();
        if (custom != null) {
            String[] required = custom.getRequiredAttributes();
            AttributeList requiredValues = required == null || required.length == 0 ? new AttributeList()
                    : getAttributes(required);
            if (requiredValues.getAttribute(attribute) == null) {
                try {
                    requiredValues.add(attribute, convert(attribute, resourceGetAttribute(moid, attribute)));
                } catch (RuntimeException e) {
                    log.debug("No value of " + attribute + " of " + moid + " in the resource", e);
                }
            }
            return custom.getAttribute(moid, attribute, requiredValues, context);
        }
        return convert(attribute, resourceGetAttribute(moid, attribute));
    }

    /**
     * Sets an attribute without the subclass setter: by its custom setter, else in the resource,
     * announcing the change.
     */
    protected void defaultSetObject(String attribute, Object value) {
        MBeanAttributeInfo info = attributeInfo(attribute);
        CustomAttributeSetter custom = info == null ? null : info.getCustomSetter();
        if (custom != null) {
            custom.setAttribute(moid, attribute, value, context);
        } else {
            resourceSetAttribute(moid, attribute, value);
            AttributeList list = new AttributeList();
            list.add(attribute, value);
            sendAVC(moid, list);
        }
    }

    protected Object resourceGetAttribute(MOID moid, String attribute) {
        return resource.getAttribute(moid, attribute);
    }

    protected AttributeList resourceGetAttributes(MOID moid, String[] attributes) {
        return resource.getAttributes(moid, attributes);
    }

    protected void resourceSetAttribute(MOID moid, String attribute, Object value) {
        resource.setAttribute(moid, attribute, value);
    }

    protected void resourceSetAttributes(MOID moid, AttributeList attributes) {
        resource.setAttributes(moid, attributes);
    }

    /**
     * Sends an attribute value change of one attribute of this MBean.
     */
    protected void sendAVC(String attribute, Object value) {
        AttributeList list = new AttributeList();
        list.add(attribute, value);
        sendAVC(moid, list);
    }

    /**
     * Makes the attribute infos those of this MBean's info, e.g. after their access or features
     * were changed.
     */
    protected void updateAttributeInfo(MBeanAttributeInfo[] attributes) {
        MBeanInfo info = getMBeanInfo();
        if (info != null) {
            info.setAttributes(attributes);
        }
    }

    /**
     * Sends an attribute value change of this MBean.
     */
    protected void sendAVC(AttributeList attributes) {
        sendAVC(moid, attributes);
    }

    /**
     * Sends an attribute value change of the given MBean through the notification handler of the
     * context.
     */
    protected void sendAVC(MOID source, AttributeList attributes) {
        sendAVCForBean(source, null, attributes);
    }

    /**
     * Sends an attribute value change of the given MBean with additional information for the
     * receivers (or null).
     */
    protected void sendAVCForBean(MOID source, AttributeList additionalInfo, AttributeList attributes) {
        NotificationHandler handler = context == null ? null : context.getNotificationHandler();
        if (handler != null && source != null) {
            long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
            AVCNotification avc = new AVCNotification(source, seq, attributes);
            avc.addAdditionalInfo(additionalInfo);
            handler.handleNotification(avc, null);
        }
    }

    /**
     * A raw value of the resource as the value of the attribute's constraint when the attribute is
     * of a value class with a constraint, e.g. an Integer as the AxxEnum of that number; a MOID as
     * the AttRef or TableRef of it when the attribute is of that class, and as the TableRef of it
     * when the attribute is a table (whose class names the rows); a value object (e.g. an AxxEnum
     * of 900) set for an attribute of a plain class as its plain value (900), as the set took it.
     */
    private Object convert(String attribute, Object value) {
        return convert(attribute, value, false);
    }

    /**
     * @param constrained true for the values of getAttributes (the rows and forms a client reads):
     *        a raw value of an attribute of a plain class with a constraint is the value of that
     *        constraint too, the class the client makes a new value of from the constraint (e.g.
     *        a T0/T4 source's Slot as AxxInteger, as the COM model reads a row it read or added),
     *        while getAttribute gives the declared class (an Integer, as Synchronization reads it)
     */
    private Object convert(String attribute, Object value, boolean constrained) {
        MBeanAttributeInfo info = attributeInfo(attribute);
        if (value instanceof MOID && info != null) {
            if (AttRef.class.getName().equals(info.getType())) {
                return new AttRef((MOID) value);
            }
            if (TableRef.class.getName().equals(info.getType()) || info.getKind() == MBeanAttributeInfo.TABLE) {
                return new TableRef((MOID) value);
            }
        }
        if (value instanceof AxxValue && info != null && !info.holds(value) && info.holds(((AxxValue) value).getValue())) {
            return ((AxxValue) value).getValue();
        }
        if (value == null || value instanceof AxxValue || value instanceof Throwable || info == null
                || info.getConstraintId() == null || resource == null || info.getType() == null) {
            return value;
        }
        try {
            Class<?> type = Class.forName(info.getType());
            if (!constrained && !AxxValue.class.isAssignableFrom(type)) {
                return value;
            }
            AxxValueConstraint c = resource.getConstraintRepository().getConstraint(info.getConstraintId());
            return c == null ? value : c.createValue(value);
        } catch (ClassNotFoundException e) {
            return value;
        }
    }

    private MBeanAttributeInfo attributeInfo(String name) {
        MBeanInfo info = getMBeanInfo();
        return info == null ? null : info.getAttribute(name);
    }

    private String[] allAttributeNames() {
        MBeanInfo info = getMBeanInfo();
        if (info == null) {
            return new String[]{"Id"};
        }
        MBeanAttributeInfo[] atts = info.getAttributes();
        String[] names = new String[atts.length];
        for (int i = 0; i < atts.length; i++) {
            names[i] = atts[i].getName();
        }
        return names;
    }

    // ---------------------------------------------------------------- reflection

    /**
     * True for a method a subclass adds, not one of the framework classes.
     */
    private static boolean isLocal(Method m) {
        Class<?> c = m.getDeclaringClass();
        return c != DefaultDynamicMBean.class && c != AbstractDynamicMBean.class && c != DefaultMo.class
                && c != Object.class && !c.isInterface();
    }

    private Method localGetter(String attribute) {
        try {
            Method m = getClass().getMethod("get" + attribute);
            if (isLocal(m) && m.getReturnType() != void.class) {
                return m;
            }
        } catch (NoSuchMethodException e) {
            // try the "is" form
        }
        try {
            Method m = getClass().getMethod("is" + attribute);
            if (isLocal(m) && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                return m;
            }
        } catch (NoSuchMethodException e) {
            // none
        }
        return null;
    }

    private Method localSetter(String attribute, Object value) {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals("set" + attribute) && m.getParameterTypes().length == 1 && isLocal(m)
                    && accepts(m.getParameterTypes()[0], value)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        return wrapper(type).isInstance(value);
    }

    private static Class<?> wrapper(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /**
     * Calls a method of this MBean. A runtime exception or error of the method is thrown as it is,
     * a checked one wrapped in an MBeanException.
     */
    private Object call(Method m, Object[] args) throws MBeanException {
        try {
            return m.invoke(this, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t instanceof MBeanException) {
                throw (MBeanException) t;
            }
            throw new MBeanException((Exception) t, t.getMessage());
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    // ---------------------------------------------------------------- operations

    /**
     * Invokes an operation: the custom operation of the configuration, else the public method of
     * the name whose parameters fit the arguments, else the operation of the resource with the
     * arguments named by the operation's parameters.
     *
     * @throws ReflectionException if there is no such operation
     */
    public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException {
        Object[] args = params == null ? new Object[0] : params;
        MBeanInfo info = getMBeanInfo();
        MBeanOperationInfo op = info == null ? null : info.getOperation(operation);
        if (op != null && op.getCustomImpl() != null) {
            return op.getCustomImpl().invoke(moid, operation, args, context);
        }
        Method m = operationMethod(operation, args, signature);
        if (m != null) {
            return call(m, args);
        }
        if (op != null && resource != null) {
            MBeanParameterInfo[] pinfo = op.getSignature();
            AttributeList list = new AttributeList();
            for (int i = 0; i < args.length; i++) {
                String name = (pinfo != null && i < pinfo.length) ? pinfo[i].getName() : "param" + i;
                list.add(name, args[i]);
            }
            return resource.invoke(moid, operation, list);
        }
        throw new ReflectionException(new NoSuchMethodException(operation), "No operation " + operation + " on "
                + moid);
    }

    private Method operationMethod(String operation, Object[] args, String[] signature) {
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(operation) || types.length != args.length || m.getDeclaringClass() == Object.class) {
                continue;
            }
            boolean fits = true;
            for (int j = 0; j < types.length && fits; j++) {
                if (signature != null && j < signature.length && signature[j] != null) {
                    fits = types[j].getName().equals(signature[j]);
                } else {
                    fits = accepts(types[j], args[j]);
                }
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }
}
