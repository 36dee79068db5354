package no.dravivio.common.val;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The items of an {@link AxxEnum}: integer values with a label, a description and an id, in
 * order of value.
 */
public class AxxEnumConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Value to item. */
    private final Map items = createItems();

    public AxxEnumConstraint() {
        super();
    }

    public AxxEnumConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * Makes a constraint from text: items "label(value)" separated by '|', e.g.
     * "15 min(900)|24 hr(86400)".
     *
     * @param items the items
     * @param constraintId the constraint id
     * @return the constraint
     * @throws IllegalArgumentException on an item that does not fit the form
     */
    public static AxxEnumConstraint create(String items, String constraintId) {
        AxxEnumConstraint c = new AxxEnumConstraint(constraintId);
        StringTokenizer st = new StringTokenizer(items, "|");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            int open = item.lastIndexOf('(');
            int close = item.lastIndexOf(')');
            if (open < 0 || close < open) {
                throw new IllegalArgumentException("Enum item \"" + item + "\" is not label(value)");
            }
            c.addValue(Integer.parseInt(item.substring(open + 1, close).trim()), item.substring(0, open).trim());
        }
        return c;
    }

    /**
     * @return the map of the items; sorted by value here, in insertion order for the InOrder
     *         constraint
     */
    protected Map createItems() {
        return new TreeMap();
    }

    public void addValue(int value, String label) {
        addValue(value, label, null, null);
    }

    public void addValue(int value, String label, String description) {
        addValue(value, label, description, null);
    }

    /**
     * Adds an item; replaces an item of the same value.
     *
     * @param value the value
     * @param label its label
     * @param description its description, or null
     * @param id its id, or null
     */
    public synchronized void addValue(int value, String label, String description, String id) {
        items.put(Integer.valueOf(value), new String[] {label, description, id});
    }

    public synchronized void removeValue(int value) {
        items.remove(Integer.valueOf(value));
    }

    public synchronized boolean containsValue(int value) {
        return items.containsKey(Integer.valueOf(value));
    }

    public synchronized String getLabel(int value) {
        String[] item = (String[]) items.get(Integer.valueOf(value));
        return item == null ? null : item[0];
    }

    public synchronized String getDescription(int value) {
        String[] item = (String[]) items.get(Integer.valueOf(value));
        return item == null ? null : item[1];
    }

    public synchronized String getId(int value) {
        String[] item = (String[]) items.get(Integer.valueOf(value));
        return item == null ? null : item[2];
    }

    /**
     * @param label a label
     * @return the value of the first item with that label, or null
     */
    public synchronized Integer getValue(String label) {
        for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String l = ((String[]) e.getValue())[0];
            if (l != null && l.equals(label)) {
                return (Integer) e.getKey();
            }
        }
        return null;
    }

    /**
     * @return the labels of the items, in item order
     */
    public synchronized String[] getLabels() {
        String[] labels = new String[items.size()];
        int n = 0;
        for (Iterator i = items.values().iterator(); i.hasNext();) {
            labels[n++] = ((String[]) i.next())[0];
        }
        return labels;
    }

    /**
     * @return a value of each item, in item order
     */
    public synchronized AxxEnum[] getAxxValueSet() {
        AxxEnum[] set = new AxxEnum[items.size()];
        int n = 0;
        for (Iterator i = items.keySet().iterator(); i.hasNext();) {
            set[n++] = (AxxEnum) createValue(i.next());
        }
        return set;
    }

    /**
     * @param value a value
     * @return true when the value is an item
     */
    public boolean isValid(int value) {
        return containsValue(value);
    }

    /**
     * A value outside a dynamic constraint (a subset made at run time) may still be legal for the
     * equipment, so it is only a warning.
     *
     * @param value a value
     * @return true when the value is no item of this dynamic constraint
     */
    public boolean isWarning(int value) {
        return isDynamic() && !containsValue(value);
    }

    /**
     * @param value a value
     * @return why the value is a problem; null when it is an item
     */
    public String getProblemDescription(int value) {
        if (containsValue(value)) {
            return null;
        }
        return "Value " + value + " is not one of " + java.util.Arrays.asList(getLabels());
    }

    public AxxValue createValue(Object value) {
        AxxEnum e = new AxxEnum();
        bind(e);
        e.setValue(raw(value));
        return e;
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        return v instanceof Number && containsValue(((Number) v).intValue());
    }
}
