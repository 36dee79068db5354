package no.dravivio.common.db.support;

import java.util.Hashtable;
import java.util.Properties;

/**
 *
 * Interface that administrative objects in the
 * XML:DB caching subsystem must implement for being
 * recognized as such.
 */
public interface CacheAdminOperations {
    /**
     * Returns statistics for this cache instance.
     *
     * @return A Hashtable containing usage statistics.
     */
    Hashtable getStatistics();

    /**
     * Returns the name of this cache.
     *
     * @return The name of this cache (used for logging purposes).
     */
    String getName();

    /**
     * Configures this cache using the notational conventions
     * for each of the specific XML:DB cache implementation
     * classes. All of these should at least support the
     * <code>roof</code> property.
     *
     * @param c The configuration properties for this cache.
     */
    void configure(Properties c);

    /**
     * Clears this cache for all content.
     */
    void clear();
} //interface CacheAdminOperations
