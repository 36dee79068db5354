package no.dravivio.common.cache;

import java.util.Map;

/**
 * A cache of the objects of one source (e.g. a network element), made by the
 * {@link CacheFactory}. Implementations have a public (String type, String id) constructor.
 */
public interface Cache {

    /**
     * @return the id the cache was made for
     */
    String getCacheId();

    /**
     * @return the number of entries
     */
    int getCacheSize();

    /**
     * @return hits per lookup, 0 before the first lookup
     */
    double hitRatio();

    /**
     * Empties the cache.
     */
    void flush();

    /**
     * @return the filters ({@link AxxCacheFilter}), each with the collection of its entry ids
     */
    Map getFilters();

    /**
     * @return the entries ({@link AxxCacheEntry}) by id
     */
    Map getEntries();
}
