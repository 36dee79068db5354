package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.val.AxxValue;
import no.dravivio.mgt.customatt.CustomAttributeGetter;
import no.dravivio.mgt.customatt.CustomAttributeSetter;

/**
 * An attribute of an MBean: name, value type, kind (simple, sequence or table), the id of the
 * constraint its values must meet, access (read, write, create), table access, default value, unit
 * and the custom getters and setters that implement it in code. Ordered by name.
 */
public class MBeanAttributeInfo extends MBeanFeatureInfo implements Comparable<MBeanAttributeInfo> {

    private static final long serialVersionUID = 1L;

    /** Kinds of attribute. */
    public static final int SIMPLE = 0;
    public static final int SEQUENCE = 1;
    public static final int TABLE = 2;

    /** Access bits. */
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int CREATE = 4;

    /** Table access bits. */
    public static final int TABLE_ADD = 1;
    public static final int TABLE_DELETE = 2;

    private final String type;
    private final int kind;
    private final boolean isIs;
    private String constraintId;
    private int access;
    private int tableAccess;
    private int tableMaximumRows = -1;
    private Object defaultValue;
    private AxxUnit unit;
    private List<Object> customImpls;

    /**
     * A simple attribute without constraint.
     *
     * @param isIs true if a boolean read by an "is" getter
     */
    public MBeanAttributeInfo(String name, String type, String description, boolean isReadable,
            boolean isWritable, boolean isIs) {
        this(name, type, SIMPLE, null, description, isReadable, isWritable, false, isIs);
    }

    /**
     * A simple attribute.
     */
    public MBeanAttributeInfo(String name, String type, String constraintId, String description,
            boolean isReadable, boolean isWritable, boolean isCreateable) {
        this(name, type, SIMPLE, constraintId, description, isReadable, isWritable, isCreateable, false);
    }

    /**
     * @param kind {@link #SIMPLE}, {@link #SEQUENCE} or {@link #TABLE}
     * @param constraintId the id of the constraint of the values, or null
     * @param isIs true if a boolean read by an "is" getter
     */
    public MBeanAttributeInfo(String name, String type, int kind, String constraintId, String description,
            boolean isReadable, boolean isWritable, boolean isCreateable, boolean isIs) {
        super(name, description);
        this.type = type;
        this.kind = kind;
        this.constraintId = constraintId;
        this.isIs = isIs;
        this.access = (isReadable ? READ : 0) | (isWritable ? WRITE : 0) | (isCreateable ? CREATE : 0);
    }

    /**
     * Access bits from text: a word "read-only", "read-write" or "read-write-create", or the letters
     * r, w and c.
     *
     * @throws IllegalArgumentException for other text
     */
    public static int toAccess(String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        if (t.equals("read-only")) {
            return READ;
        }
        if (t.equals("read-write")) {
            return READ | WRITE;
        }
        if (t.equals("read-write-create")) {
            return READ | WRITE | CREATE;
        }
        if (t.length() == 0) {
            throw new IllegalArgumentException("No access given");
        }
        int result = 0;
        for (int i = 0; i < t.length(); i++) {
            switch (t.charAt(i)) {
            case 'r':
                result |= READ;
                break;
            case 'w':
                result |= WRITE;
                break;
            case 'c':
                result |= CREATE;
                break;
            default:
                throw new IllegalArgumentException("Not an access: " + text);
            }
        }
        return result;
    }

    public String getType() {
        return type;
    }

    /**
     * {@link #SIMPLE}, {@link #SEQUENCE} or {@link #TABLE}.
     */
    public int getKind() {
        return kind;
    }

    /**
     * Whether a value of the attribute's declared class can be the value: null, a value of the
     * class, a raw value of a value class (its constraint makes the value of it), a MOID of a
     * reference, a plain number or text for any class but String (the set converts it); any value
     * of a sequence, a table or a class not known here.
     */
    public boolean holds(Object value) {
        if (value == null || type == null || kind != SIMPLE) {
            return true;
        }
        try {
            Class<?> c = Class.forName(type);
            return c.isInstance(value) || AxxValue.class.isAssignableFrom(c)
                    || (value instanceof MOID && (c == AttRef.class || c == TableRef.class))
                    || (c != String.class && (value instanceof Number || value instanceof String));
        } catch (ClassNotFoundException e) {
            return true;
        } catch (LinkageError e) {
            return true;
        }
    }

    public boolean isIs() {
        return isIs;
    }

    public String getConstraintId() {
        return constraintId;
    }

    public void setConstraintId(String constraintId) {
        ensureMutable();
        this.constraintId = constraintId;
    }

    /**
     * The access bits {@link #READ}, {@link #WRITE} and {@link #CREATE}.
     */
    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        ensureMutable();
        this.access = access;
    }

    public boolean isReadable() {
        return (access & READ) != 0;
    }

    public boolean isWritable() {
        return (access & WRITE) != 0;
    }

    public boolean isCreateable() {
        return (access & CREATE) != 0;
    }

    /**
     * For a table: {@link #TABLE_ADD} and {@link #TABLE_DELETE} bits.
     */
    public int getTableAccess() {
        return tableAccess;
    }

    public void setTableAccess(int tableAccess) {
        ensureMutable();
        this.tableAccess = tableAccess;
    }

    public boolean hasTableAdd() {
        return (tableAccess & TABLE_ADD) != 0;
    }

    public boolean hasTableDelete() {
        return (tableAccess & TABLE_DELETE) != 0;
    }

    /**
     * The most rows a table may have, -1 for no limit.
     */
    public int getTableMaximumRows() {
        return tableMaximumRows;
    }

    public void setTableMaximumRows(int rows) {
        ensureMutable();
        this.tableMaximumRows = rows;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        ensureMutable();
        this.defaultValue = defaultValue;
    }

    public AxxUnit getUnit() {
        return unit;
    }

    public void setUnit(AxxUnit unit) {
        ensureMutable();
        this.unit = unit;
    }

    /**
     * Adds a {@link CustomAttributeGetter} and/or {@link CustomAttributeSetter} that implements the
     * attribute.
     */
    public void addCustomImpl(Object impl) {
        ensureMutable();
        if (customImpls == null) {
            customImpls = new ArrayList<Object>();
        }
        customImpls.add(impl);
    }

    /**
     * The first custom getter added, or null.
     */
    public CustomAttributeGetter getCustomGetter() {
        if (customImpls != null) {
            for (Object impl : customImpls) {
                if (impl instanceof CustomAttributeGetter) {
                    return (CustomAttributeGetter) impl;
                }
            }
        }
        return null;
    }

    /**
     * The first custom setter added, or null.
     */
    public CustomAttributeSetter getCustomSetter() {
        if (customImpls != null) {
            for (Object impl : customImpls) {
                if (impl instanceof CustomAttributeSetter) {
                    return (CustomAttributeSetter) impl;
                }
            }
        }
        return null;
    }

    public int compareTo(MBeanAttributeInfo o) {
        return name.compareTo(o.name);
    }

    @Override
    public Object clone() {
        MBeanAttributeInfo copy = (MBeanAttributeInfo) super.clone();
        if (customImpls != null) {
            copy.customImpls = new ArrayList<Object>(customImpls);
        }
        return copy;
    }
}
