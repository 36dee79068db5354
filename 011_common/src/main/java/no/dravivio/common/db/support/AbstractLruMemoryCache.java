package no.dravivio.common.db.support;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 *
 * Base class for all XML:DB collection/resource cache
 * implementations.
 *
 */
public abstract class AbstractLruMemoryCache
        implements CacheAdminOperations {
    /**
     * Root name for the system property that lets a sysadmin set cache roof (maximum number
     * of objects).
     */
    public static final String CACHE_ROOF_ROOTNAME = "dravivio.cache.roof";

    /**
     * Root name for the system property that lets a sysadmin set cache size limit (maximum size of objects).
     */
    public static final String CACHE_SIZELIMIT_ROOTNAME = "dravivio.cache.sizeLimit";


    /**
     * Cached objects by name; also used as lock for the LRU list.
     */
    protected Map hash; //map from names to Objects (collection/resource)

    /**
     * Names of cached objects, most recently used first.
     */
    private LinkedList lruList;   //over collection/resource names


    /**
     * in counts stores, out counts removals, and hits counts lookups that found an entry. These
     * are reported by getStatistics().
     */
    private long in;

    private long out;

    private long hits;

    private String name;

    /**
     * Creates a cache with a capacity of the indicated size.
     *
     * @param name Name of cache.
     */
    public AbstractLruMemoryCache(final String name) {
        this.name = name;
        hash = new HashMap();
        lruList = new LinkedList();
        // The roof lookup appends the name to the property key, so name must be set first. The
        // field initializer has already set roof to DEF_ROOF by now. A non-numeric property throws
        // NumberFormatException from the constructor.
        roof = getRoof(); //call this after name is set!
    }

    /**
     * Returns collection cache statistics.
     *
     * @return A hastable with name/value pairs for this collection cache.
     */
    public Hashtable getStatistics() {
        Hashtable rc = new Hashtable();
        rc.put("in", new Long(in));
        rc.put("out", new Long(out));
        rc.put("hits", new Long(hits));
        rc.put("size", new Long(hash.size()));
        rc.put("roof", new Integer(roof));
        rc.put("name", name);
        return rc;
    }

    /**
     *  Makes this LruMemoryCache empty.
     */
    public void clear() {
        // Every entry goes through closeObject() while the lock is held, and both structures are
        // emptied together.
        synchronized (hash) {
            out += hash.size();
            Collection entries = hash.values();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Object _o = it.next();
                closeObject(_o);
            }
            hash.clear();
            lruList.clear();
        }
        boolean dbg = cacheCat.isDebugEnabled();
        if (dbg) {
            cacheCat.debug("Cache '" + getName() + "' cleared");
        }
    } //clear

    public String getName() {
        return name;
    }

    private static final int DEF_ROOF = 10;
    private static final int DEF_SIZELIMIT = 1000000;

    /**
     * Configures this cache. The following elements are
     * supported:</br>
     * <pre>
     *  <table cellspacing="10">
     *  <tr><td><itemize><strong>Element</strong></itemize></td><td><itemize><strong>Short description</strong></itemize></td></tr>
     *  <tr><td><itemize>roof</itemize></td><td><itemize>Sets the maximum number of objects in this cache. Can be overridden by setting the <b>dravivio.cache.roof.<name></b> or the <b>dravivio.cache.roof</b> system properties.</itemize></td></tr>
     *  <tr><td><itemize>sizeLimit</itemize></td><td><itemize>Sets the maximum number of bytes accepted by this cache. Larger objects are simply not cached. Can be overridden by setting the <b>dravivio.cache.sizeLimit.<name></b> or the <b>dravivio.cache.sizeLimit</b> system properties.</itemize></td></tr>
     *  </table>
     * </pre>
     * <p/>
     * <p>Default value for roof is 10 items. Default value for sizeLimit is 1000000 bytes.</p>
     *
     * @param config Configuration.
     * @throws RuntimeException If for some reason this cache cannot be configured.
     */
    public void configure(Properties config) {
        Object tmp = config.get("roof");
        // The value is taken only while the effective roof still equals DEF_ROOF. So a roof set
        // through a system property, or by an earlier configure(), is never overwritten.
        if (null != tmp && DEF_ROOF == getRoof()) {
            if (tmp instanceof Integer) {
                // Values of 1 or lower are ignored, so the smallest roof accepted here is 2.
                if (1 < ((Integer) tmp).intValue()) { //must have at least one slot available
                    roof = ((Integer) tmp).intValue();
                    // Lowering the roof evicts the oldest entries at once. For example, going from
                    // 10 entries to a roof of 4 evicts 6.
                    while (roof < hash.size()) { //kick out until there's room
                        removeLeastRecentlyUsed();
                    }
                }
            } else {
                cacheCat.warn("Attempt to configure 'roof' using property of class " + tmp.getClass().getName());
            }
        }
        tmp = config.get("sizeLimit");
        // The limit is compared with byte[] length or CharSequence length in put(), so for text it
        // counts characters, not bytes.
        if (null != tmp && DEF_SIZELIMIT == getSizeLimit()) { //accept first assignment only, never overwrite
            if (tmp instanceof Integer) {
                if (1 < ((Integer) tmp).intValue()) { //must accept at least something
                    sizeLimit = ((Integer) tmp).intValue();
                }
            } else {
                cacheCat.warn("Attempt to configure 'sizeLimit' using property of class " + tmp.getClass().getName());
            }
        }
    } //configure

    /**
     * Removes the <u>least recently used</u> object from
     * this cache.
     */
    private void removeLeastRecentlyUsed() {
        // The LRU end is the list tail, because put() and get() add names at the head. Evicted
        // objects are not passed to closeObject(), unlike in clear().
        String target = null;
        synchronized (hash) {
            target = (String) lruList.removeLast();
            hash.remove(target);
            out += 1;
        }
        boolean dbg = cacheCat.isDebugEnabled();
        if (dbg) {
            cacheCat.debug("Collection: '" + target + "' removed from cache (least recently used).");
        }
    } //removeLeastRecentlyUsed

    /**
     * Closes the Object passed in using the underlying
     * API (e.g., XML:DB).
     *
     * @param _o Object to close.
     */
    protected abstract void closeObject(Object _o);

    /**
     * Protected operation for cache filling admins.
     *
     * @param name The name of the object to cache.
     * @param item The object to cache.
     */
    protected void put(final String name, Object item) {
        synchronized (hash) {
            if (hash.containsKey(name)) { //always overwrite existing entries
                boolean dbg = cacheCat.isDebugEnabled();
                if (dbg) {
                    cacheCat.debug("Overwriting entry for '" + name + "'");
                }
                // remove() bumps out, so an overwrite counts once in out and once in in.
                remove(name); //removes from both, hence no "else" below
            }
            // Eviction runs before the size check below, so an item that is then rejected can
            // still evict one entry.
            if (hash.size() == roof) {
                removeLeastRecentlyUsed(); //maintain cache below roof
            }
            boolean putIt = true;
            try {
                // Only Resource objects with byte[] or CharSequence content are size-checked; all
                // other items are always stored. With the default limit, a 1000001-byte resource
                // is not cached.
                if (item instanceof Resource) {
                    Resource r = (Resource) item;
                    if (r.getContent() instanceof byte[]) {
                        // getSizeLimit() re-reads the system properties on every put.
                        putIt = (((byte[]) r.getContent()).length <= getSizeLimit());
                    } else if (r.getContent() instanceof CharSequence) {
                        putIt = (((CharSequence) r.getContent()).length() <= getSizeLimit());
                    }
                }
            } catch (XMLDBException e) {
                putIt = false; //be safe and don't cache when an exception is raised
            }
            if (putIt) {
                hash.put(name, item);
                lruList.addFirst(name);
                in += 1;
            } //listed here for avoiding removeLeastRecentlyUsed() being invoked on larger objects if thru condition is place above
        }
    } //put

    /**
     * Removes the mapping for this key from this cache if present.
     *
     * @param name key whose mapping is to be removed from the cache.
     */
    protected void remove(String name) {
        synchronized (hash) {
            hash.remove(name);
            // indexOf is a linear scan, so remove and get cost grows with the number of entries.
            int n = lruList.indexOf(name);
            if (-1 < n) {
                lruList.remove(n);
            }
            // This is counted even when the name was not cached.
            out += 1;
        }
    } //remove

    /**
     * Returns the value to which this cache maps the specified key,
     * marking it as most recently used.
     * Returns <tt>null</tt> if the cache contains no mapping for this key.
     *
     * @param name key whose associated value is to be returned.
     * @return the value to which this map maps the specified key,
     *         or <tt>null</tt> if the map contains no mapping for this key.
     */
    protected Object get(String name) {
        Object rc = null;;
        synchronized (hash) {
            rc = hash.get(name);
            if (null != rc) {
                int n = lruList.indexOf(name);
                if (-1 < n) {
                    lruList.remove(n);
                    // Moving the name to the head marks it most recently used. List lookups use
                    // equals, so the interned copy still matches.
                    lruList.addFirst(name.intern());
                } else {
                    // hash and lruList are meant to hold the same names. A mismatch is only logged
                    // and still counts as a hit.
                    cacheCat.warn("Found object '" + name + "' in hash, but not in LRU list???");
                }
                hits += 1;
            }
        }
        return rc;
    }

    /**
     * The global property wins over the per-name one. For cache "coll", dravivio.cache.roof beats
     * dravivio.cache.roof.coll. A non-numeric value throws NumberFormatException.
     */
    private int getRoof() { //dynamic look up
        int rc = this.roof;
        String propName = "dravivio.cache.roof." + name;
        String s = System.getProperty(CACHE_ROOF_ROOTNAME); //possibly: dravivio.cache.roof
        if (null == s) {
            s = System.getProperty(propName); //possibly: dravivio.cache.roof.<name>;
        }
        if (null != s) {
            rc = Integer.parseInt(s);
        }
        return rc;
    }

    private int getSizeLimit() { //dynamic look up
        int rc = this.sizeLimit;
        String propName = "dravivio.cache.sizeLimit." + name;
        String s = System.getProperty(CACHE_SIZELIMIT_ROOTNAME); //possibly: dravivio.cache.sizeLimit
        if (null == s) {
            s = System.getProperty(propName); //possibly: dravivio.cache.sizeLimit.<name>;
        }
        if (null != s) {
            rc = Integer.parseInt(s);
        }
        return rc;
    }

    /**
     * Subclasses keep their own loggers as well; this one is used for base-class events.
     */
    protected Logger cacheCat = Logger.getLogger("common.db.cache");

    private int roof = DEF_ROOF;

    private int sizeLimit = DEF_SIZELIMIT;
}
