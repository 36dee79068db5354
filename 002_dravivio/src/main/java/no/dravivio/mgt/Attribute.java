package no.dravivio.mgt;

import java.io.Serializable;

/**
 * A named attribute value of an MBean. Attributes sort by name, then by the text of the value.
 */
public class Attribute implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected Object value;

    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The value as an int: a Number gives its int value, other values are parsed from their text.
     */
    public int getIntValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    /**
     * The value as a long: a Number gives its long value, other values are parsed from their text.
     */
    public long getLongValue() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * The value as a boolean: a Boolean as is, a Number is true when not 0, text "true" in any case.
     */
    public boolean getBooleanValue() {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return Boolean.valueOf(String.valueOf(value).trim()).booleanValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Attribute)) {
            return false;
        }
        Attribute a = (Attribute) o;
        return (name == null ? a.name == null : name.equals(a.name))
                && (value == null ? a.value == null : value.equals(a.value));
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    /**
     * Orders by name, then by the text of the value, then by the class of the value; 0 for equal
     * attributes.
     */
    public int compareTo(Object o) {
        Attribute a = (Attribute) o;
        if (equals(a)) {
            return 0;
        }
        int c = String.valueOf(name).compareTo(String.valueOf(a.name));
        if (c == 0) {
            c = String.valueOf(value).compareTo(String.valueOf(a.value));
        }
        if (c == 0) {
            c = className(value).compareTo(className(a.value));
        }
        return c;
    }

    private static String className(Object o) {
        return (o == null) ? "" : o.getClass().getName();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
