package no.dravivio.common.db.support;

/**
 *
 * Interface that XML:DB resource digest caches must implement to be
 * recognized as such.
 */
public interface DigestCache
        extends CacheAdminOperations {
    /**
     * Returns the digest (if any) for the indicated resource.
     *
     * @param resourcePath Path to a resource within the current
     *                     XML:DB storage.
     * @return The digest stored for the indicated resource.
     */
    byte[] getDigest(String resourcePath);

    /**
     * Saves the current digest for the indicated resource in this cache.
     *
     * @param path   Path to a resource.
     * @param digest The current digest.
     */
    void putDigest(String path, byte[] digest);

    /**
     * Removes the current digest for the indicated resource from this cache.
     *
     * @param path Path to a resource.
     */
    void removeDigest(String path);
} //interface DigestCache
