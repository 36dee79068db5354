package no.dravivio.common.val;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an {@link AxxMOIDEnum}: keys, each with an object (e.g. a MOID) and a description,
 * in the order added.
 */
public class AxxMOIDEnumConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Key to {object, description}. */
    private final Map items = new LinkedHashMap();
    private boolean renderMoidIcon = true;
    private boolean renderMoidOid = true;

    public AxxMOIDEnumConstraint() {
        super();
    }

    public AxxMOIDEnumConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * Adds an item; replaces an item of the same key.
     *
     * @param key the key
     * @param label the object of the item
     * @param description its description, or null
     */
    public synchronized void addValue(String key, Object label, String description) {
        items.put(key, new Object[] {label, description});
    }

    public synchronized void removeValue(String key) {
        items.remove(key);
    }

    public synchronized boolean containsValue(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized Object getLabel(String key) {
        Object[] item = key == null ? null : (Object[]) items.get(key);
        return item == null ? null : item[0];
    }

    public synchronized String getDescription(String key) {
        Object[] item = key == null ? null : (Object[]) items.get(key);
        return item == null ? null : (String) item[1];
    }

    /**
     * @param label an item object, or its text
     * @return the key of the first item with that object, or null
     */
    public synchronized String getKey(Object label) {
        for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object l = ((Object[]) e.getValue())[0];
            if (l != null && (l.equals(label) || l.toString().equals(String.valueOf(label)))) {
                return (String) e.getKey();
            }
        }
        return null;
    }

    /**
     * @return whether a MOID item is shown with its icon
     */
    public boolean doRenderMoidIcon() {
        return renderMoidIcon;
    }

    public void setRenderMoidIcon(boolean renderMoidIcon) {
        this.renderMoidIcon = renderMoidIcon;
    }

    /**
     * @return whether a MOID item is shown with its object id
     */
    public boolean doRenderMoidOid() {
        return renderMoidOid;
    }

    public void setRenderMoidOid(boolean renderMoidOid) {
        this.renderMoidOid = renderMoidOid;
    }

    /**
     * @return a value of each item, in item order
     */
    public synchronized AxxMOIDEnum[] getAxxValueSet() {
        AxxMOIDEnum[] set = newArray(items.size());
        int n = 0;
        for (Iterator i = items.keySet().iterator(); i.hasNext();) {
            set[n++] = (AxxMOIDEnum) createValue(i.next());
        }
        return set;
    }

    /**
     * @param size array size
     * @return an array for the value set
     */
    protected AxxMOIDEnum[] newArray(int size) {
        return new AxxMOIDEnum[size];
    }

    public AxxValue createValue(Object value) {
        AxxMOIDEnum e = newValue();
        bind(e);
        e.setValue(raw(value));
        return e;
    }

    /**
     * @return an empty value of this constraint's value class
     */
    protected AxxMOIDEnum newValue() {
        return new AxxMOIDEnum();
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        return v instanceof String && containsValue((String) v);
    }
}
