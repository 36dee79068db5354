package no.dravivio.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;

/**
 * Service "CacheFactory": makes and keeps one cache per id (e.g. per network element address).
 */
public class CacheFactory implements BaseService {

    private static final Logger log = Logger.getLogger();

    /** Caches by the id they were made for. */
    private final Map caches = new LinkedHashMap();
    private volatile boolean ready = false;

    public void init(Properties properties) {
    }

    public void startup() {
        ready = true;
    }

    public void shutdown() {
        synchronized (caches) {
            Object[] all = caches.keySet().toArray();
            for (int i = 0; i < all.length; i++) {
                closeCache((String) all[i]);
            }
        }
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Gives the cache of an id, making it on first use.
     *
     * @param cacheClass the class of the cache, a Cache with a public (String type, String id)
     *        constructor
     * @param type the type of the source (e.g. equipment type)
     * @param id the id of the source (e.g. its address)
     * @return the cache
     * @throws IllegalArgumentException if the class cannot be made
     */
    public Cache getCache(String cacheClass, String type, String id) {
        synchronized (caches) {
            Cache c = (Cache) caches.get(id);
            if (null == c) {
                try {
                    c = (Cache) Class.forName(cacheClass).getConstructor(new Class[] {String.class, String.class})
                            .newInstance(new Object[] {type, id});
                } catch (Exception e) {
                    log.error("Cannot make cache " + cacheClass + " for " + type + " " + id, e);
                    throw new IllegalArgumentException("Cannot make cache " + cacheClass + ": " + e);
                }
                caches.put(id, c);
            }
            return c;
        }
    }

    /**
     * @param cacheId the id a cache was made for
     * @return the cache, or null
     */
    public Cache getCache(String cacheId) {
        synchronized (caches) {
            return (Cache) caches.get(cacheId);
        }
    }

    /**
     * @return all caches
     */
    public Collection getAllCaches() {
        synchronized (caches) {
            return new ArrayList(caches.values());
        }
    }

    /**
     * Empties and drops the cache of an id.
     *
     * @param id the id
     */
    public void closeCache(String id) {
        Cache c;
        synchronized (caches) {
            c = (Cache) caches.remove(id);
        }
        if (null != c) {
            c.flush();
        }
    }
}
