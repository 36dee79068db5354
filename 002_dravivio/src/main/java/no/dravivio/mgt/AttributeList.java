package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.expr.IWhere;

/**
 * An ordered list of attributes, looked up by name. Adding an attribute whose name is already in
 * the list by {@link #set(String, Object)} replaces the value; {@link #add(String, Object)} always
 * appends.
 */
public class AttributeList extends ArrayList<Attribute> implements Comparable, IWhere {

    private static final long serialVersionUID = 1L;

    private boolean containsException = false;
    private boolean addClassNameToColumnString = true;

    public AttributeList() {
        super();
    }

    public AttributeList(int initialCapacity) {
        super(initialCapacity);
    }

    public AttributeList(Collection<? extends Attribute> list) {
        super(list);
        if (list instanceof AttributeList) {
            containsException = ((AttributeList) list).containsException;
        }
    }

    /**
     * Appends an attribute with the given name and value.
     */
    public boolean add(String name, Object value) {
        return add(new Attribute(name, value));
    }

    /**
     * Appends an attribute for each entry of the map, named by its key.
     */
    public void addAll(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /**
     * Sets the value of the named attribute, appending it if the list has none by that name.
     */
    public void set(String name, Object value) {
        Attribute a = getAttribute(name);
        if (a != null) {
            set(indexOf(a), new Attribute(name, value));
        } else {
            add(name, value);
        }
    }

    /**
     * Sets every attribute of the given list into this one, see {@link #set(String, Object)}.
     */
    public void setAll(AttributeList list) {
        for (Attribute a : list) {
            set(a.getName(), a.getValue());
        }
        if (list.containsException) {
            containsException = true;
        }
    }

    /**
     * The first attribute with the given name, or null.
     */
    public Attribute getAttribute(String name) {
        for (int i = 0; i < size(); i++) {
            Attribute a = get(i);
            if (a != null && (name == null ? a.getName() == null : name.equals(a.getName()))) {
                return a;
            }
        }
        return null;
    }

    public Attribute getAttribute(int index) {
        return get(index);
    }

    /**
     * The value of the named attribute, or null if there is none.
     */
    public Object getValue(String name) {
        Attribute a = getAttribute(name);
        return a == null ? null : a.getValue();
    }

    /**
     * The value of the named attribute if it is of the given type, otherwise null.
     */
    public <T> T getValueSafe(String name, Class<T> type) {
        Object v = getValue(name);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    /**
     * Removes the first attribute with the given name and returns it, or null.
     */
    public Attribute removeAttribute(String name) {
        Attribute a = getAttribute(name);
        if (a != null) {
            remove(a);
        }
        return a;
    }

    /**
     * Removes every attribute with the given name.
     */
    public void removeAllAttributes(String name) {
        while (removeAttribute(name) != null) {
            // remove the next one
        }
    }

    public String[] getNames() {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = get(i).getName();
        }
        return names;
    }

    /**
     * The attributes as a map from name to value, in list order.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Attribute a : this) {
            map.put(a.getName(), a.getValue());
        }
        return map;
    }

    /**
     * True when an attribute value of this list is an exception in place of a value.
     */
    public boolean containsException() {
        return containsException;
    }

    public void setContainsException(boolean containsException) {
        this.containsException = containsException;
    }

    public void setAddClassNameToColumnString(boolean add) {
        this.addClassNameToColumnString = add;
    }

    /**
     * One line per attribute: name, value and, unless switched off, the value's class.
     */
    public String toColumnString() {
        StringBuilder sb = new StringBuilder();
        for (Attribute a : this) {
            Object v = a.getValue();
            sb.append("  ").append(a.getName()).append(" = ").append(v);
            if (addClassNameToColumnString && v != null) {
                sb.append(" (").append(v.getClass().getName()).append(')');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * For another AttributeList: 0 when both lists hold the same names with equal values, in any order. Otherwise the size
     * difference, or the comparison of the first differing value (Comparable values of one class by
     * compareTo, others by their text; a missing value sorts first).
     */
    public int compareTo(Object o) {
        if (!(o instanceof AttributeList)) {
            return 1;
        }
        AttributeList other = (AttributeList) o;
        if (size() != other.size()) {
            return size() < other.size() ? -1 : 1;
        }
        for (Attribute a : this) {
            Attribute b = other.getAttribute(a.getName());
            if (b == null) {
                return 1;
            }
            Object v1 = a.getValue();
            Object v2 = b.getValue();
            if (v1 == null ? v2 == null : v1.equals(v2)) {
                continue;
            }
            if (v1 == null) {
                return -1;
            }
            if (v2 == null) {
                return 1;
            }
            int c;
            if (v1 instanceof Comparable && v1.getClass().equals(v2.getClass())) {
                c = ((Comparable<Object>) v1).compareTo(v2);
            } else {
                c = v1.toString().compareTo(v2.toString());
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * As a selection: the attributes must have these values, "A='1' AND B='2'".
     */
    public String getStatement() {
        StringBuilder sb = new StringBuilder();
        for (Attribute a : this) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(a.getName()).append("='").append(a.getValue()).append('\'');
        }
        return sb.toString();
    }

    /**
     * A read-only view of the given list.
     */
    public static AttributeList unmodifiableAttributeList(AttributeList list) {
        return new Unmodifiable(list);
    }

    private static final class Unmodifiable extends AttributeList {
        private static final long serialVersionUID = 1L;
        private final boolean sealed;

        Unmodifiable(AttributeList list) {
            super(list);
            sealed = true;
        }

        private void check() {
            if (sealed) {
                throw new UnsupportedOperationException("Unmodifiable attribute list");
            }
        }

        public boolean add(Attribute a) {
            check();
            return super.add(a);
        }

        public void add(int index, Attribute a) {
            check();
            super.add(index, a);
        }

        public boolean addAll(Collection<? extends Attribute> c) {
            check();
            return super.addAll(c);
        }

        public Attribute set(int index, Attribute a) {
            check();
            return super.set(index, a);
        }

        public Attribute remove(int index) {
            check();
            return super.remove(index);
        }

        public boolean remove(Object o) {
            check();
            return super.remove(o);
        }

        public void clear() {
            check();
            super.clear();
        }

        public Iterator<Attribute> iterator() {
            return Collections.unmodifiableList(new ArrayList<Attribute>(this)).iterator();
        }
    }
}
