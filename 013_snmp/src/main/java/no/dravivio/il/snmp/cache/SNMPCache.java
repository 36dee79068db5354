package no.dravivio.il.snmp.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.Cache;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;

/**
 * Cache of the SNMP values of one network element, made by the CacheFactory for the NE's
 * address. Entries hold the values of one table row ("ifEntry.3") or scalar, each under the
 * filter of its table. What may be cached is listed in the "cacheconfig" configuration of the
 * equipment type: a table entry, column or scalar name, or an MBean class, is cached when the
 * configuration has an entry of that name.
 * <p>
 * Rows of a table are served from the cache only while its filter is complete, that is while the
 * cache is known to hold every row.
 */
public class SNMPCache implements Cache {

    /** Value getCachedAttributes gives for a column the entry does not hold. */
    public static final String UNCACHED = "uncached";

    private final String eqType;
    private final String id;
    private final Map<String, AxxCacheEntry> entries = new LinkedHashMap<String, AxxCacheEntry>();
    private final Map<AxxCacheFilter, Set<String>> filters = new LinkedHashMap<AxxCacheFilter, Set<String>>();
    private ConfigContainer config;
    private long hits;
    private long lookups;

    /**
     * @param eqType the equipment type, whose cacheconfig says what is cached
     * @param id the address of the NE
     */
    public SNMPCache(String eqType, String id) {
        this.eqType = eqType;
        this.id = id;
    }

    private ConfigContainer config() {
        if (config == null) {
            ConfigTypeManager typemgr = ConfigManager.Default.lookup().getTypeManager("cacheconfig");
            if (typemgr != null) {
                config = typemgr.getContainer(eqType, true);
            }
        }
        return config;
    }

    /**
     * @param name a table entry, column or scalar name, with or without an index, or an MBean
     *        class
     */
    public boolean isSupported(String name) {
        ConfigContainer c = config();
        if (c == null || name == null) {
            return false;
        }
        if (c.get(name) != null) {
            return true;
        }
        int dot = name.indexOf('.');
        return dot > 0 && c.get(name.substring(0, dot)) != null;
    }

    public synchronized AxxCacheEntry getCachedEntry(String entryId) {
        lookups++;
        AxxCacheEntry e = entries.get(entryId);
        if (e != null && e.isValid()) {
            hits++;
        }
        return e;
    }

    /**
     * Adds or replaces an entry under the filter (an equal filter already known is used).
     */
    public synchronized void addEntry(AxxCacheFilter filter, AxxCacheEntry entry) {
        entries.put(entry.getId(), entry);
        Set<String> ids = filters.get(filter);
        if (ids == null) {
            ids = new LinkedHashSet<String>();
            filters.put(filter, ids);
        }
        ids.add(entry.getId());
    }

    public synchronized void removeEntry(AxxCacheEntry entry) {
        entries.remove(entry.getId());
        for (Iterator<Set<String>> i = filters.values().iterator(); i.hasNext();) {
            i.next().remove(entry.getId());
        }
    }

    /**
     * @param objectId an entry id, or the object id of a row MBean ("&lt;ctx&gt;ifEntry:3")
     * @return the entry, or null
     */
    public synchronized AxxCacheEntry findMatchingEntry(String objectId) {
        return entries.get(toEntryId(objectId));
    }

    /**
     * Marks the entry of the id (see findMatchingEntry) as stale.
     */
    public synchronized void invalidate(String objectId) {
        AxxCacheEntry e = entries.get(toEntryId(objectId));
        if (e != null) {
            e.invalidate();
        }
    }

    private static String toEntryId(String objectId) {
        String s = objectId;
        int ctx = s.indexOf('>');
        if (s.startsWith("<") && ctx != -1) {
            s = s.substring(ctx + 1);
        }
        return s.replace(':', '.');
    }

    /**
     * @return the known filters of the same table as the given one
     */
    public synchronized AxxCacheFilter[] findMatchingFilters(AxxCacheFilter filter) {
        List<AxxCacheFilter> rc = new ArrayList<AxxCacheFilter>();
        for (Iterator<AxxCacheFilter> i = filters.keySet().iterator(); i.hasNext();) {
            AxxCacheFilter f = i.next();
            if (String.valueOf(f.getClassId()).equals(String.valueOf(filter.getClassId()))) {
                rc.add(f);
            }
        }
        return rc.toArray(new AxxCacheFilter[rc.size()]);
    }

    /**
     * @return the ids of the cached rows of the table, or none when the table is not complete in
     *         the cache
     */
    public CachedSNMPIterator getCachedEntries(String tableOid) {
        String table = tableOid;
        int dot = table.indexOf('.');
        if (dot > 0) {
            table = table.substring(0, dot);
        }
        SNMPCacheFilter f = new SNMPCacheFilter(table, table, null);
        return new CachedSNMPIterator(this, f, completeIds(f, table + "."));
    }

    /**
     * @param prefix the id prefix, "&lt;table&gt;.&lt;index&gt;" for the rows under a partial
     *        index
     * @return the ids of the cached rows of the filter's table that equal the prefix or go on
     *         after it with ".", or none when the table is not complete in the cache
     */
    public CachedSNMPIterator getCachedEntries(AxxCacheFilter filter, String prefix) {
        SNMPCacheFilter f = (filter instanceof SNMPCacheFilter) ? (SNMPCacheFilter) filter
                                                                 : new SNMPCacheFilter(filter.getClassId(), filter.getPattern(), null);
        return new CachedSNMPIterator(this, f, completeIds(f, prefix));
    }

    private synchronized List<String> completeIds(AxxCacheFilter filter, String prefix) {
        AxxCacheFilter[] known = findMatchingFilters(filter);
        if (known.length == 0) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < known.length; i++) {
            if (!known[i].isComplete()) {
                return Collections.emptyList();
            }
            for (Iterator<String> it = filters.get(known[i]).iterator(); it.hasNext();) {
                String entryId = it.next();
                boolean under = prefix.endsWith(".") ? entryId.startsWith(prefix)
                                                     : entryId.equals(prefix) || entryId.startsWith(prefix + ".");
                if (under && !ids.contains(entryId)) {
                    ids.add(entryId);
                }
            }
        }
        return ids;
    }

    /**
     * @param entryId the entry
     * @param attributes the column names wanted, with or without the row index
     * @return a value for each column: the cached one, or UNCACHED when the entry holds none
     */
    public synchronized Map getCachedAttributes(String entryId, String[] attributes) {
        Map<String, Object> rc = new HashMap<String, Object>();
        AxxCacheEntry e = entries.get(entryId);
        Map values = (e == null) ? Collections.EMPTY_MAP : e.getValues();
        for (int i = 0; i < attributes.length; i++) {
            String att = attributes[i];
            Object v = values.get(att);
            if (v == null && att.indexOf('.') > 0) {
                v = values.get(att.substring(0, att.indexOf('.')));
            }
            rc.put(att, (v == null) ? UNCACHED : v);
        }
        return rc;
    }

    public String getCacheId() {
        return id;
    }

    public synchronized int getCacheSize() {
        return entries.size();
    }

    public synchronized double hitRatio() {
        return (lookups == 0) ? 0.0 : (double) hits / lookups;
    }

    public synchronized void flush() {
        entries.clear();
        filters.clear();
        hits = 0;
        lookups = 0;
    }

    public synchronized Map getFilters() {
        return new LinkedHashMap(filters);
    }

    public synchronized Map getEntries() {
        return new LinkedHashMap(entries);
    }

    public String toString() {
        return "SNMPCache[" + eqType + " " + id + ", " + getCacheSize() + " entries]";
    }
}
