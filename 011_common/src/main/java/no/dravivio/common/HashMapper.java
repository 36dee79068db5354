package no.dravivio.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map that also finds the key of a value.
 */
public class HashMapper extends HashMap {

    private static final long serialVersionUID = 1L;

    private final Map reverse = new HashMap();

    public Object put(Object key, Object value) {
        Object old = super.put(key, value);
        if (old != null) {
            reverse.remove(old);
        }
        reverse.put(value, key);
        return old;
    }

    public Object remove(Object key) {
        Object old = super.remove(key);
        if (old != null) {
            reverse.remove(old);
        }
        return old;
    }

    public void clear() {
        super.clear();
        reverse.clear();
    }

    /**
     * @param value a value of this map
     * @return the key it is kept under, or null
     */
    public Object getKey(Object value) {
        return reverse.get(value);
    }
}
