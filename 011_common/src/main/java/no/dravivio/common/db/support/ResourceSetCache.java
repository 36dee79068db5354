package no.dravivio.common.db.support;

import org.xmldb.api.base.ResourceSet;

/** Interface for classes providing a cache for ResourceSet instances.
 * 
 */
public interface ResourceSetCache
extends CacheAdminOperations {
    /** Retrieves a no longer buffered ResourceSet.
     * @param xpath   Key for the ResourceSet to retrieve.
     * @return     The requested ResourceSet or null if no longer in cache.
     */
    ResourceSet getResourceSet(String xpath);

    /** Puts a retrieved ResourceSet into the cache.
     * @param xpath  Key for the ResourceSet.
     * @param set    The ResourceSet.
     */
    void putResourceSet(String xpath, ResourceSet set);

    /** Removes a ResourceSet which no longer exists in the backend
     * XML:DB server.
     * @param xpath   Key for the ResourceSet to remove.
     */
    void removeResourceSet(String xpath);
}
