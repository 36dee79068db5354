package no.dravivio.common.db.support;

import java.util.Hashtable;

/**
 *
 * Interface that administrative objects in the
 * XML:DB caching subsystem must implement for being
 * recognized as such.
 */
public interface CacheStatsProvider {
    /**
     * Returns statistics for this cache instance.
     *
     * @return A Hashtable containing usage statistics.
     */
    Hashtable getStatistics();
}
