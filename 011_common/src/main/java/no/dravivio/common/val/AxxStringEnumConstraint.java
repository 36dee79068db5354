package no.dravivio.common.val;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The items of an {@link AxxStringEnum}: string values with a label and a description, in order
 * of value.
 */
public class AxxStringEnumConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Value to {label, description}. */
    private final Map items = createItems();

    public AxxStringEnumConstraint() {
        super();
    }

    public AxxStringEnumConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * @return the map of the items; sorted by value here, in insertion order for the InOrder
     *         constraint
     */
    protected Map createItems() {
        return new TreeMap();
    }

    public void addValue(String value, String label) {
        addValue(value, label, null);
    }

    /**
     * Adds an item; replaces an item of the same value.
     *
     * @param value the value
     * @param label its label
     * @param description its description, or null
     */
    public synchronized void addValue(String value, String label, String description) {
        items.put(value, new String[] {label, description});
    }

    public synchronized void removeValue(String value) {
        items.remove(value);
    }

    public synchronized boolean containsValue(String value) {
        return value != null && items.containsKey(value);
    }

    public synchronized String getLabel(String value) {
        String[] item = value == null ? null : (String[]) items.get(value);
        return item == null ? null : item[0];
    }

    public synchronized String getDescription(String value) {
        String[] item = value == null ? null : (String[]) items.get(value);
        return item == null ? null : item[1];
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
    public synchronized AxxStringEnum[] getAxxValueSet() {
        AxxStringEnum[] set = new AxxStringEnum[items.size()];
        int n = 0;
        for (Iterator i = items.keySet().iterator(); i.hasNext();) {
            set[n++] = (AxxStringEnum) createValue(i.next());
        }
        return set;
    }

    public AxxValue createValue(Object value) {
        AxxStringEnum e = new AxxStringEnum();
        bind(e);
        e.setValue(raw(value));
        return e;
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        return v instanceof String && containsValue((String) v);
    }
}
