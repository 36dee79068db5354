package no.dravivio.common.db.support;

import org.xmldb.api.base.Resource;

/** Interface for classes providing a cache for Resource instances.
 * 
 */
public interface ResourceCache
    extends CacheAdminOperations {
    /** Retrieves a no longer buffered Resource.
     * @param name   Key for the Resource.
     * @return Resource or null if no longer in memory cache.
     */
    Resource getResource(String name);

    /** Puts retrieved Resource into memory cache.
     * @param res   The Resource to cache.
     */
    void putResource(Resource res);

    /** Removes a Resource which no longer exists from the cache.
     * (I.e., the Resource may have been removed from the database.)
     * @param name   The name of the Resource to remove.
     */
    void removeResource(String name);
}
