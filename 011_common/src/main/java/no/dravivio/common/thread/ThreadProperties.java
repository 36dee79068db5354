package no.dravivio.common.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes it possible to store objects in a thread-local context
 */
public class ThreadProperties {
    /**
     * Each thread has its own map; a thread started from another gets a copy of the starting
     * thread's map.
     */
    private static InheritableThreadLocal properties = new InheritableThreadLocal() {
        // Created lazily, so get, put and remove always find a map.
        protected Object initialValue() {
            return new HashMap();
        }

        // A shallow clone: later puts in parent or child are not seen by the other, but the stored
        // values are shared objects.
        protected Object childValue(Object parentValue) {
            if (parentValue instanceof HashMap) {
                HashMap map = (HashMap) parentValue;
                return map.clone();
            } else {
                return parentValue;
            }
        }
    };

    /**
     * Get thread property
     *
     * @param key key for the property set
     * @return A client specified instance
     */
    public static Object get(Object key) {
        Map map = (Map) properties.get();
        // Returns null when the key was never set.
        return map.get(key);

    }

    /**
     * Set thread property
     *
     * @param key   key for the property set
     * @param value A client specified instance
     */

    public static void put(Object key, Object value) {
        Map map = (Map) properties.get();
        map.put(key, value);
    }

    /**
     * Remove a property
     *
     * @param key key for the property set
     * @return A client specified instance
     */
    public static Object remove(Object key) {
        Map map = (Map) properties.get();
        return map.remove(key);
    }

}
