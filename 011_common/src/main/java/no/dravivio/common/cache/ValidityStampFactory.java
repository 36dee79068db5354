package no.dravivio.common.cache;

/**
 * Takes the current validity stamp of the source of a cache key.
 */
public interface ValidityStampFactory {

    /**
     * @param key the cache key
     * @return the stamp of the source now, or null if it cannot be told
     */
    ValidityStamp createStamp(Object key);
}
