package no.dravivio.il.snmp.cache;

import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;

import org.apache.commons.collections.Predicate;

/**
 * Filter of the SNMP cache: the table (or scalar) the entries belong to and the prefix of their
 * ids, optionally narrowed by a predicate on the entries. A filter is complete while the cache
 * holds every row of its table.
 */
public class SNMPCacheFilter extends AxxCacheFilter {

    private final Predicate predicate;

    /**
     * @param classId the table entry (e.g. "ifEntry") or scalar name
     * @param pattern the prefix of the ids the filter covers
     * @param predicate further condition on the entries, or null for none
     */
    public SNMPCacheFilter(String classId, String pattern, Predicate predicate) {
        super(classId, pattern);
        this.predicate = predicate;
    }

    /**
     * @return true when the entry's id has the filter's prefix and the predicate (if any) holds
     */
    public boolean accepts(AxxCacheEntry entry) {
        return matches(entry.getId()) && (predicate == null || predicate.evaluate(entry));
    }
}
