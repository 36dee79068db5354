package no.dravivio.common.db.support;

import no.dravivio.common.Logger;

import org.apache.log4j.NDC;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 *
 * Hard-coded hashtable-based XML:DB collection memory cache.
 */
public class CollectionLruMemoryCache extends AbstractLruMemoryCache
        implements CollectionCache {
    /*  ---------------------------------------------------------------------
     *   Constructors
     *  -------------------------------------------------------------------*/

    /**
     * Creates a cache with the following defaults:</br>
     * <pre>
     *  <table cellspacing="10">
     *  <tr><td><itemize><strong>Property name</strong></itemize></td><td><itemize><strong>Value (default)</strong></itemize></td></tr>
     *  <tr><td><itemize>roof</itemize></td><td><itemize>10</itemize></td></tr>
     *  </table>
     * </pre>
     *
     * @param name Name of this cache.
     */
    public CollectionLruMemoryCache(String name) {
        super(name);
        // This is set after super(name) returns; the base constructor does not log through it.
        cat = Logger.getLogger("common.db.cache.Collection");
    }

    /*  ---------------------------------------------------------------------
     *   CollectionCache API
     *  -------------------------------------------------------------------*/

    /**
     * Registers the indicated Collection with this collection cache.
     *
     * @param c XML:DB Collection to register.
     */
    public synchronized void putCollection(Collection c) {
        // A null collection is ignored without logging.
        if (null != c) {
            try {
                // The push comes before getName(), so the pop in finally stays balanced even when
                // getName() throws.
                NDC.push(this.getName());
                String name = c.getName();
                boolean dbg = cat.isDebugEnabled();
                if (dbg) {
                    cat.debug("Update (put) of collection: " + name);
                }
                // Entries are keyed by the collection's own name, so getCollection() must be
                // called with the same string.
                this.put(name, c);
            } catch (XMLDBException e) {
                cat.warn("Exception occurred; collection not cached.", e);
            } finally {
                NDC.pop();
            }
        }
    } //putCollection

    /**
     * Returns a collection by name, or null if not found.
     *
     * @param path Collection path name.
     */
    public synchronized Collection getCollection(String path) {
        // These methods lock this cache, and the base class then locks hash, always in that order.
        Collection rc = null;
        boolean dbg = cat.isDebugEnabled();
        if (dbg) {
            NDC.push(this.getName());
            cat.debug("Request for collection: " + path);
            NDC.pop();
        }
        // A null path returns null without touching the hit counter.
        if (null != path) {
            rc = (Collection) this.get(path);
        }
        return rc;
    } //getCollection

    /**
     * Removes the collection by name.
     */
    public synchronized void removeCollection(String path) {
        boolean dbg = cat.isDebugEnabled();
        if (dbg) {
            cat.debug("Update (remove) of collection: " + path);
        }
        this.remove(path);
    } //removeCollection

    /*  ---------------------------------------------------------------------
     *   AbstractLruMemoryCache API
     *  -------------------------------------------------------------------*/

    /**
     * Closes the passed-in resource.
     *
     * @param object Object to close (XML:DB collection).
     */
    protected void closeObject(Object object) {
        // Only putCollection() stores in this cache, so every entry is a Collection.
        Collection c = (Collection) object;
        try {
            boolean dbg = cat.isDebugEnabled();
            if (dbg) {
                cat.debug("Closing collection: " + c.getName());
            }
            c.close();
        } catch (XMLDBException e) {
            // A failed close is logged, and clear() goes on closing the remaining entries.
            cat.warn("Exception occurred when closing XML:DB collection: " + c, e);
        }
    }

    /*  ---------------------------------------------------------------------
     *   Properties
     *  -------------------------------------------------------------------*/

    /**
     * Our shared logging object.
     */
    private Logger cat = null; //initialized in constructor
} //class CollectionLruMemoryCache
