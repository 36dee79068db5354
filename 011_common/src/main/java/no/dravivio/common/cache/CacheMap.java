package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Items cached by key, each with the validity stamp of its source. An item is given out only
 * while the stamp of its source is still the stamp it was cached with; a stale item is dropped.
 *
 * @param <T> type of the items
 */
public class CacheMap<T> {

    private final ValidityStampFactory stampFactory;
    private final Map entries = new HashMap();

    /**
     * @param stampFactory takes the current stamps of the sources
     */
    public CacheMap(ValidityStampFactory stampFactory) {
        this.stampFactory = stampFactory;
    }

    public ValidityStampFactory getStampFactory() {
        return stampFactory;
    }

    /**
     * @param key a key
     * @return the stamp of the source of the key now, or null if it cannot be told
     */
    public ValidityStamp getCurrentStamp(Object key) {
        return stampFactory.createStamp(key);
    }

    /**
     * @param key a key
     * @return the item cached for the key, valid or not, or null
     */
    public synchronized T get(Object key) {
        CacheEntry e = (CacheEntry) entries.get(key);
        return null == e ? null : (T) e.getItem();
    }

    /**
     * Gives the item of a key if it was cached with the given stamp; a stale item is dropped.
     *
     * @param key a key
     * @param stamp the current stamp of the source; null gives null
     * @return the item, or null
     */
    public T get(Object key, ValidityStamp stamp) {
        return get(key, stamp, true);
    }

    /**
     * Gives the item of a key if it was cached with the given stamp.
     *
     * @param key a key
     * @param stamp the current stamp of the source; null gives null
     * @param evict whether a stale item is dropped
     * @return the item, or null
     */
    public synchronized T get(Object key, ValidityStamp stamp, boolean evict) {
        CacheEntry e = (CacheEntry) entries.get(key);
        if (null == e || null == stamp) {
            return null;
        }
        if (stamp.equals(e.getStamp())) {
            return (T) e.getItem();
        }
        if (evict) {
            entries.remove(key);
        }
        return null;
    }

    /**
     * Caches an entry; null removes the entry of the key.
     *
     * @param key a key
     * @param entry the item and its stamp
     */
    public synchronized void put(Object key, CacheEntry entry) {
        if (null == entry) {
            entries.remove(key);
        } else {
            entries.put(key, entry);
        }
    }

    /**
     * Caches an item with the stamp its source had when it was read.
     *
     * @param key a key
     * @param item the item
     * @param stamp the stamp
     */
    public void put(Object key, T item, ValidityStamp stamp) {
        put(key, new CacheEntry(stamp, item));
    }
}
