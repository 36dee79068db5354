/*
 * Holds ResourceSet query results in the inherited LRU memory cache, keyed by the XPath string the
 * caller passes in, and logs requests, hits, misses, updates and closings at debug level without
 * NDC context.
 */
package no.dravivio.common.db.support;

import no.dravivio.common.Logger;

import org.xmldb.api.base.ResourceSet;

/** Concrete implementation of a ResourceSet based memory cache.
 */
public class ResourceSetLruMemoryCache
    extends AbstractLruMemoryCache
    implements ResourceSetCache {

    private Logger cat=null;
    
    public ResourceSetLruMemoryCache(String name) {
        super(name);
        cat=Logger.getLogger("common.db.cache.ResourceSet");
    }

    /**
     * Only logs the set's toString value; nothing in the set is released.
     */
    @Override
    protected void closeObject(Object o) {
        ResourceSet rs=(ResourceSet)o;
        boolean dbg=cat.isDebugEnabled();
        if(dbg) {
            cat.debug("Closing ResourceSet: "+rs.toString());
        }
    }

    public ResourceSet getResourceSet(String xpath) {
        ResourceSet rc=null;
        boolean dbg=cat.isDebugEnabled();
        
        if(dbg) {
            cat.debug("Request for ResourceSet by: "+xpath);
        }
        // A missing key gives null from get, which is returned as is, so callers treat null as a
        // cache miss.
        rc=(ResourceSet)get(xpath);
        
        if(dbg && null==rc) {
            cat.debug("No cache entry for: "+xpath);
        }
        else if(dbg && null!=rc) {
            cat.debug("Cache hit for: "+xpath);
        }
        
        return rc;
    }

    public void putResourceSet(String xpath, ResourceSet set) {
        if(cat.isDebugEnabled()) {
            cat.debug("Cache update(put) by: "+xpath);
        }
        // The key is the caller's xpath string, not anything read from the set itself.
        put(xpath, set);
    }

    public void removeResourceSet(String xpath) {
        if(cat.isDebugEnabled()) {
            cat.debug("Cache update(put) by: "+xpath);
        }
        remove(xpath);
    }
}
