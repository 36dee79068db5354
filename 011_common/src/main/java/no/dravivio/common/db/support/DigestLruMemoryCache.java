package no.dravivio.common.db.support;

import no.dravivio.common.Logger;

import org.apache.log4j.NDC;

/**
 *
 * Hashtable-based cache of digests, keyed by
 * the path to the corresponding resource.
 * All LRU and cache traversing logic is inherited
 * from AbstractLruMemoryCache.
 */
public class DigestLruMemoryCache extends AbstractLruMemoryCache
        implements DigestCache {
    /*  ---------------------------------------------------------------------
     *   Construction
     *  -------------------------------------------------------------------*/

    /**
     * Instance constructor.
     *
     * @param name Cache name.
     */
    public DigestLruMemoryCache(String name) {
        super(name);
        cat = Logger.getLogger("common.db.cache.Digest");
    }

    /*  ---------------------------------------------------------------------
     *   AbstractLruMemoryCache API
     *  -------------------------------------------------------------------*/

    /**
     * Operation inherited from AbstractLruMemoryCache that leads to no-op implementation
     * in this class.
     * operation is a no-op for byte[] instances.
     */
    protected void closeObject(Object o) {
        // A byte[] digest holds nothing to release.
        ;
    } //closeObject

    /*  ---------------------------------------------------------------------
     *   DigestCache API
     *  -------------------------------------------------------------------*/

    /**
     * Returns the digest for the indicated resource path, or null if not found.
     */
    public byte[] getDigest(String resourcePath) {
        // The push and pop bracket the whole lookup, so every log line carries the cache name.
        NDC.push(this.getName());
        byte[] rc = null;
        boolean dbg = cat.isDebugEnabled();
        if (dbg) {
            cat.debug("Request for digest: " + resourcePath);
        }
        Object tmp = this.get(resourcePath);
        if (null != tmp) {
            // Only putDigest() stores in this cache, so entries are byte[].
            rc = (byte[]) tmp;
        }
        if (dbg && null != rc) {
            cat.debug("Hit for digest: " + resourcePath);
        } else if (dbg && null == rc) {
            cat.debug("No hit for digest: " + resourcePath);
        }
        NDC.pop();
        return rc;
    } //getDigest

    /**
     * Saves the digest (if any) for the indicated resource path.
     */
    public void putDigest(String resourcePath, byte[] digest) {
        if (cat.isDebugEnabled()) {
            NDC.push(this.getName());
            cat.debug("Update (put) of digest: " + resourcePath);
            NDC.pop();
        }
        // A byte[] is not a Resource, so the size limit never applies to digests. A null digest is
        // stored too, and later reads return null as for a miss. Unlike the collection cache,
        // these methods rely only on the base lock on hash.
        this.put(resourcePath, digest);
    }

    /**
     * Removes the digest (if any) for the indicated resource path.
     */
    public void removeDigest(String resourcePath) {
        if (cat.isDebugEnabled()) {
            NDC.push(this.getName());
            cat.debug("Update (remove) of digest: " + resourcePath);
            NDC.pop();
        }
        this.remove(resourcePath);
    }


    /*  ---------------------------------------------------------------------
     *   Properties
     *  -------------------------------------------------------------------*/

    /**
     * Our shared logging object.
     */
    private Logger cat = null; //initialized in constructor
} //class DigestLruMemoryCache
