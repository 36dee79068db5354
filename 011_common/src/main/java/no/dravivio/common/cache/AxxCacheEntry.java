package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A cached object (e.g. a table row) by id: its attribute values by name. An entry is valid until
 * invalidated, and expired once older than its time to live.
 */
public class AxxCacheEntry {

    private final String id;
    private final Map values;
    private boolean valid = true;
    private long updated;
    private long timeToLive = 0;

    /**
     * @param id the id of the object
     * @param values its values by name (copied)
     */
    public AxxCacheEntry(String id, Map values) {
        this.id = id;
        this.values = new HashMap(values);
        this.updated = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    /**
     * @return the values by name; changes go into the entry
     */
    public synchronized Map getValues() {
        return values;
    }

    /**
     * Adds or replaces values; the entry is valid and fresh again.
     *
     * @param newValues values by name
     */
    public synchronized void addValues(Map newValues) {
        if (newValues != values) {
            values.putAll(newValues);
        }
        valid = true;
        updated = System.currentTimeMillis();
    }

    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * Marks the values as no longer matching the source.
     */
    public synchronized void invalidate() {
        valid = false;
    }

    /**
     * @return true when the values are older than the time to live (never with 0)
     */
    public synchronized boolean isExpired() {
        return timeToLive > 0 && System.currentTimeMillis() - updated > timeToLive;
    }

    /**
     * @param millis how long values stay fresh; 0 for ever
     */
    public synchronized void setTimeToLive(long millis) {
        timeToLive = millis;
    }

    public String toString() {
        return "AxxCacheEntry[" + id + (valid ? "" : ", invalid") + ", " + values + "]";
    }
}
