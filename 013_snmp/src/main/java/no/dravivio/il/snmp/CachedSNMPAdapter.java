/*
 * Wraps another SnmpAdapter and answers reads from a per-device SNMPCache where it can, sending
 * misses to the wrapped adapter and storing what comes back. Cache entries are keyed by an entry
 * name plus row index such as "ifEntry.3", or by the oid itself for single values, and grouped
 * under SNMPCacheFilter objects whose completeness flag is set after a table is loaded. Reads
 * first group requested column oids by table row through getTableOidForColumn, then serve each
 * group from a cached row, a full table load or the adapter. Writes go to the adapter first and
 * are then merged into the cache, and notifications invalidate or remove entries or mark filters
 * incomplete. The cache comes from setup at construction and is closed by IP in shutdown; the
 * other calls pass straight through to the wrapped adapter.
 */
package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.cache.AxxCacheEntry;
import no.dravivio.common.cache.AxxCacheFilter;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.il.snmp.cache.CachedSNMPIterator;
import no.dravivio.il.snmp.cache.SNMPCache;
import no.dravivio.il.snmp.cache.SNMPCacheFilter;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;

import org.apache.log4j.Priority;

public class CachedSNMPAdapter
		implements SnmpAdapter {
	/**
	 * Class name passed to CacheFactory.getCache; the result is cast to SNMPCache, so the factory
	 * must build that type for this name.
	 */
	private static final String DEF_CACHE_CLASS = "no.dravivio.il.snmp.cache.SNMPCache";

	/**
	 * Every cache miss and every write goes here; getTableOidForColumn and getSnmpTableIterator
	 * cast it to AbstractSnmpAdapter, so those calls need that type.
	 */
	protected SnmpAdapter adapter = null;

	/**
	 * Set by setup and used by almost every read and write path; its keys are names such as
	 * "ifEntry.3" or plain oids such as "sysName.0".
	 */
	SNMPCache cache = null;

	/**
	 * Passed with the device IP to the factory to pick the cache.
	 */
	private String eqType;

	/**
	 * Previous index tables with fewer rows than this are rebuilt through the simpler
	 * getIndexTable overloads instead of being reused.
	 */
	private static int BATCH_SIZE = 10;

	/**
	 * Only setup reads this, for the IP; setConfig changes the wrapped adapter's config and leaves
	 * this field as it is.
	 */
	SnmpProperties properties = null;

	// Tables currently being loaded from the adapter
	Map loadingTable = new HashMap();

	/**
	 * properties is assigned before setup runs because setup reads the IP from it.
	 */
	public CachedSNMPAdapter(SnmpAdapter ad, String eqType, SnmpProperties props) {
		properties = props;
		adapter = ad;
		this.eqType = eqType;
		setup();
	}

	/**
	 * Only the delegate changes; the cache stays the one chosen from the IP given at construction.
	 */
	public void setAdapter(SnmpAdapter adapter) {
		this.adapter = adapter;
	}

	public SnmpAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The cache comes from the CacheFactory registered with the ServiceLocator. If the lookup
	 * throws, an EnvironmentException tells why and cache keeps its previous value.
	 */
	public void setup() {
		try {
			ServiceLocator locator = ServiceLocator.getInstance();
			CacheFactory factory = (CacheFactory) locator.lookup("CacheFactory", false);
			cache = (SNMPCache) factory.getCache(DEF_CACHE_CLASS, eqType, properties.getIp());
		} catch (Exception e) {
			// A null factory from the lookup also ends here, since calling getCache on it throws.
			throw new EnvironmentException("No SNMP cache for " + eqType + " " + properties.getIp(), e);
		}
	}

	/**
	 * Maps a column name with an optional index to its row name: "ifDescr.3" becomes "ifDescr",
	 * the adapter answers with a table name, "Table" is turned into "Entry", and the index is
	 * added back, giving "ifEntry.3" when the adapter answers "ifTable". If the answer contains
	 * neither word, the column name itself comes back, e.g. "sysName.0".
	 */
	public String getTableOidForColumn(String oid) {
		String index = (oid.indexOf('.') >= 0 ? oid.substring(oid.indexOf('.') + 1) : "");
		// This compares against the same "" literal used above, so it is true exactly when the oid
		// contains a dot.
		if (index != "")
			oid = oid.substring(0, oid.indexOf('.'));
		// An input that is already a row name is returned without its index, so "ifEntry.3" gives
		// "ifEntry".
		if (oid.endsWith("Entry")) {
			return oid;
		}
		String name = ((AbstractSnmpAdapter) adapter).getTableOidForColumn(oid);
		if (name.indexOf("Table") >= 0)
			name = name.replaceFirst("Table", "Entry");
		name = name.endsWith("Entry") ? name : oid;

		if (index != "")
			name = name + "." + index;
		return name;
	}

	/**
	 * Serves single values: each oid, with one trailing dot removed, is looked up as its own cache
	 * entry. Any oid that is unsupported, has no valid entry, has an empty entry or lacks a value
	 * under its own name is queued. All queued oids are then fetched in one adapter call and
	 * written back to the cache.
	 */
	private Map getSimpleAttributes(List oids, boolean supressError, Object context) {
		List uncached = null;
		Map atts = new HashMap();
		for (int i = 0; i < oids.size(); i++) {
			String oid = (String) oids.get(i);
			if (oid.endsWith(".")) {
				oid = oid.substring(0, oid.lastIndexOf("."));
			}
			// uncached is created only on the first miss, so null afterwards means every oid was
			// answered from the cache.
			if (cache.isSupported(oid)) {
				AxxCacheEntry entry = null;
				entry = cache.getCachedEntry(oid);
				if (entry != null && entry.isValid()) {
					if (entry.getValues().size() > 0) {
						if (entry.getValues().get(oid) != null) {
							atts.put(oid, entry.getValues().get(oid));
						} else {
							if (uncached == null) {
								uncached = new ArrayList();
							}
							uncached.add(oid);
						}
					} else {
						if (uncached == null) {
							uncached = new ArrayList();
						}
						uncached.add(oid);
					}
				} else {
					if (uncached == null) {
						uncached = new ArrayList();
					}
					uncached.add(oid);
				}
			} else {
				if (uncached == null) {
					uncached = new ArrayList();
				}
				uncached.add(oid);
			}
		}
		// Get the uncached attributes from the adapter also
		if (uncached != null && uncached.size() > 0) {
			// One adapter round trip covers all misses.
			Map uncachedAtts = adapter.getAttributes(uncached, supressError, context);
			// The names are listed only when debug is on and the adapter returned null or fewer
			// entries than were asked for.
			if (Logger.getLogger().isDebugEnabled() && (uncachedAtts == null || uncachedAtts.size() < uncached.size())) {
				String attList = "";
				for (int i = 0; i < uncached.size(); i++) {
					attList += uncached.get(i) + ", ";
				}
				Logger.getLogger().debug("Could not find the attributes : " + attList);
			}
			for (int i = 0; i < uncached.size(); i++) {
				String oid = (String) uncached.get(i);
				// The adapter answers "sysName.0" under the MIB name, which getAttribute falls back to.
				String key = uncachedAtts.get(oid) != null || oid.indexOf('.') < 0 ? oid
						: oid.substring(0, oid.indexOf('.'));
				// value may be null when the adapter answered neither key; the key is still put,
				// so the result names every requested oid.
				Object value = uncachedAtts.get(key);
				atts.put(key, value);
				// The cache is written under the requested oid, not the fallback key, so the
				// lookup above finds it under the same name next time.
				if (cache.isSupported(oid)) {
					AxxCacheEntry entry = null;
					entry = cache.getCachedEntry(oid);
					// A valid non-empty entry has the map from getValues cleared and given only
					// this one value before it is passed back through addValues.
					if (entry != null && entry.isValid() && entry.getValues().size() > 0) {
						Map values = entry.getValues();
						values.clear();
						values.put(oid, value);
						entry.addValues(values);
					} else {
						Map values = new HashMap();
						values.put(oid, value);
						// The new entry and its filter are both named by the oid itself.
						cache.addEntry(new SNMPCacheFilter(oid, oid, null), new AxxCacheEntry(oid, values));
					}
				}
			}
		}
		return atts;
	}

	/**
	 * Wraps the oid in a one-element list and reads through getAttributes. When the result has no
	 * value under the full name it falls back to the name before the first dot, e.g. "sysName.0"
	 * is answered by "sysName". An oid that starts with a dot gets no fallback.
	 */
	public Object getAttribute(String oid, boolean suppressError, Object context) {
		List atts = new ArrayList();
		atts.add(oid);
		Map res = null;
		res = getAttributes(atts, suppressError, context);
		if (res.size() > 0) {
			if (res.get(oid) == null) {
				if (oid.indexOf(".") > 0) {
					return res.get(oid.substring(0, oid.indexOf(".")));
				} else
					return null;
			} else {
				return res.get(oid);
			}
		} else
			return null;
	}

	public Object getAttribute(String oid, Object context) {
		return getAttribute(oid, false, context);
	}

	public Map getAttributes(List oids, Object context) {
		return getAttributes(oids, false, context);
	}

	/**
	 * Groups oids by row: each maps to its row name, or stays as given when that name has no
	 * "Entry" after its first character. The HashMap removes duplicates, so ["ifDescr.3",
	 * "ifType.3", "sysName.0"] gives the two groups "ifEntry.3" and "sysName.0", in hash order
	 * rather than input order.
	 */
	private String[] getTablesForOids(List oids) {
		String[] tables = new String[0];
		Map tableMap = new HashMap();

		for (int i = 0; i < oids.size(); i++) {
			String oid = getTableOidForColumn((String) oids.get(i));
			if (oid.indexOf("Entry") <= 0) {
				oid = (String) oids.get(i);
			}
			tableMap.put(oid, oid);
		}
		if (tableMap.size() > 0) {
			tables = (String[]) tableMap.values().toArray(new String[tableMap.size()]);
		}
		return tables;
	}

	/**
	 * Picks the requested oids whose row name equals tableOid ignoring case, each once, e.g.
	 * "ifDescr.3" and "ifType.3" for "ifEntry.3".
	 */
	private String[] getAttributesForTable(String tableOid, List oids) {
		String[] attributes = new String[0];
		Map attMap = new HashMap();
		for (int i = 0; i < oids.size(); i++) {
			String oid = getTableOidForColumn((String) oids.get(i));
			if (oid.indexOf("Entry") > 0) {

			}
			if (tableOid.equalsIgnoreCase(oid)) {
				attMap.put(oids.get(i), oids.get(i));
			}
		}
		if (attMap.size() > 0) {
			attributes = (String[]) attMap.values().toArray(new String[attMap.size()]);
		}
		return attributes;
	}

	/**
	 * Each group from getTablesForOids is served on its own path: single values through
	 * getSimpleAttributes, a valid cached row through getCachedAttributes, a missing row through a
	 * full table load followed by an adapter read, and an unsupported group through the adapter.
	 * All results are merged into one map.
	 */
	public Map getAttributes(List oids, boolean supressError, Object context) {
		// "RawContext" skips the cache and uses the two-argument adapter call, so supressError is
		// not passed on.
		if ("RawContext".equals(context)) {
			return adapter.getAttributes(oids, context);
		}
		Map values = new HashMap();
		String[] tableOids = getTablesForOids(oids);
		for (int t = 0; t < tableOids.length; t++) {
			String oid = tableOids[t];
			// A group key that is itself a requested oid did not map to a row, e.g. "sysName.0",
			// so it is read as a single value.
			if (oids.contains(oid)) {
				List simpleOID = new ArrayList();
				simpleOID.add(oid);
				values.putAll(getSimpleAttributes(simpleOID, supressError, context));
			} else {
				if (cache.isSupported(oid)) {
					AxxCacheEntry entry = null;
					entry = cache.getCachedEntry(oid);
					if (entry != null && entry.isValid() && entry.getValues().size() > 0) {
						String[] attributes = getAttributesForTable(oid, oids);
						Map newValues = cache.getCachedAttributes(entry.getId(), attributes);
						List uncached = null;
						// If the cache answered every column, only those marked with the
						// "uncached" string are fetched. A shorter answer sends all of the row's
						// columns to the adapter in the else branch.
						if (newValues.size() == attributes.length) {
							for (int i = 0; i < attributes.length; i++) {
								Object value = newValues.get(attributes[i]);
								if (value instanceof String && ((String) value).equalsIgnoreCase("uncached")) {
									if (uncached == null) {
										uncached = new ArrayList();
									}
									uncached.add(attributes[i]);
								} else {
									values.put(attributes[i], newValues.get(attributes[i]));
								}
							}
							if (uncached != null && uncached.size() > 0) {
								Map atts = adapter.getAttributes(uncached, supressError, context);
								if (Logger.getLogger().isDebugEnabled() && (atts == null || atts.size() < uncached.size())) {
									String attList = "";
									for (int i = 0; i < uncached.size(); i++) {
										attList += uncached.get(i) + ", ";
									}
									Logger.getLogger().debug("Could not find the attributes : " + attList);
								}
								// The whole adapter answer is merged into the row entry, while the
								// result gets only the requested names.
								entry.addValues(atts);
								// Only add the ones we requested
								Iterator iter = uncached.iterator();
								while (iter.hasNext()) {
									String att = (String) iter.next();
									// Result keys drop the index, so "ifDescr.3" is returned as
									// "ifDescr", the same column name a loaded table row uses.
									if (att.indexOf(".") != -1) {
										att = att.substring(0, att.indexOf("."));
									}
									values.put(att, atts.get(att));
								}
							}
						} else {
							ArrayList attrList = new ArrayList();
							for (int i = 0; i < attributes.length; i++) {
								attrList.add(attributes[i]);
							}
							Map atts = adapter.getAttributes(attrList, supressError, context);
							if (Logger.getLogger().isDebugEnabled() && (atts == null || atts.size() < attrList.size())) {
								String attList = "";
								for (int i = 0; i < attrList.size(); i++) {
									attList += attrList.get(i) + ", ";
								}
								Logger.getLogger().debug("Could not find the attributes : " + attList);
							}
							values.putAll(atts);
							// entry is already known to be non-null and valid here, so only expiry
							// decides between merging and creating a new entry.
							if (entry != null && entry.isValid() && !entry.isExpired()) {
								entry.addValues(atts);
							} else {
								cache.addEntry(new SNMPCacheFilter(oid, oid, null), new AxxCacheEntry(oid, atts));
							}
						}
					} else {
						// With no usable cached row, the whole table is loaded with index-free
						// column names, e.g. "ifDescr.3" becomes "ifDescr".
						String[] attributes = getAttributesForTable(oid, oids);
						List attList = new ArrayList();
						String[] tableAtts = new String[attributes.length];
						for (int a = 0; a < attributes.length; a++) {
							attList.add(attributes[a]);
							tableAtts[a] = (attributes[a].indexOf(".") > 0 ? attributes[a]
									.substring(0, attributes[a].indexOf(".")) : attributes[a]);
						}
						// The group key "ifEntry.3" becomes "ifEntry", which names both the table
						// load and the marker in loadingTable.
						if (oid.indexOf(".") > 0) {
							oid = oid.substring(0, oid.indexOf("."));
						}
						// loadingTable serves as a set: while a load of this table is running,
						// another request for it skips the load and reads from the adapter only.
						// The finally block removes the marker even when the adapter throws.
						if (loadingTable.get(oid) == null) {
							loadingTable.put(oid, oid);
							try {
							SnmpTable table = adapter.getTable(oid, tableAtts, -1, context);
							SnmpTable indexTable = table.getIndexTable();
							table.setIndexTable(indexTable);

							if (table.getRowCount() > 0) {
								// oid has already lost its index above, so filterId equals oid
								// here.
								String filterId = (oid.indexOf('.') >= 0 ? oid.substring(0, oid.indexOf(".")) : oid);
								SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);
								AxxCacheEntry addEntry;
								Map storeValues;
								String entryId;
								table.growTo(table.getRowCount());
								//We only add the requested row
								for (int i = 0; i < table.getRowCount(); i++) {
									// Column 0 of the index table holds each row's index, which is
									// appended to the table name to form the entry id.
									entryId = (String) indexTable.getValueAt(i, 0);
									storeValues = new HashMap();
									// A row is copied into the result when the group key is the
									// row's id, for example key "ifEntry.3" and index "3".
									// Every row is still stored in the cache.
									if (tableOids[t].equals(filterId + "." + entryId)) {
										for (int col = 0; col < table.getColumnCount(); col++) {
											values.put(table.getColumnName(col), table.getValueAt(i, col));
										}
									}
									for (int col = 0; col < table.getColumnCount(); col++) {
										storeValues.put(table.getColumnName(col), table.getValueAt(i, col));
									}
									// An existing row entry has the new column values merged in;
									// otherwise a new entry is added under the shared table
									// filter.
									entry = cache.getCachedEntry(filterId + "." + entryId);
									if (entry != null) {
										entry.addValues(storeValues);
									} else {
										addEntry = new AxxCacheEntry(filterId + "." + entryId, storeValues);
										cache.addEntry(filter, addEntry);
									}
								}
								// Only the first matching filter is marked complete on this path.
								AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
								if (filters != null && filters.length > 0) {
									filters[0].setCompleteness(true);
								}
							}
							} finally {
								loadingTable.remove(oid);
							}
						}
						// The requested attributes are read from the adapter even after a table
						// load, and putAll overwrites any row values copied into the result above.
						Map atts = adapter.getAttributes(attList, supressError, context);
						if (Logger.getLogger().isDebugEnabled() && (atts == null || atts.size() < attList.size())) {
							String attributeList = "";
							for (int i = 0; i < attList.size(); i++) {
								attributeList += attList.get(i) + ", ";
							}
							Logger.getLogger().debug("Could not find the attributes : " + attributeList);
						}
						values.putAll(atts);
					}
				} else {
					// The whole request list, not only this group's oids, is sent to the adapter,
					// once for each unsupported group.
					values.putAll(adapter.getAttributes(oids, supressError, context));
				}
			}

		}
		return values;
	}

	/**
	 * Same as the three-argument form with supressError false.
	 */
	public Map setAttributes(Map<String, ? extends Object> values, Object context) throws AttributesOperationException {
		return setAttributes(values, context, false);
	}

	/**
	 * The adapter write comes first, and the cache is then updated with the values written. Each
	 * supported row entry gets its own values merged in or is created with them, and its filters
	 * are marked complete.
	 */
	public Map setAttributes(Map<String, ? extends Object> values, Object context, boolean supressError)
			throws AttributesOperationException {
		// If the adapter write throws, the cache is left untouched.
		Map attributes = adapter.setAttributes(values, context, supressError);
		ArrayList oids = new ArrayList();
		Iterator i = values.keySet().iterator();
		while (i.hasNext()) {
			oids.add(i.next());
		}
		String[] tableOids = getTablesForOids(oids);
		AxxCacheEntry entry;
		Map atts = new HashMap();
		for (int t = 0; t < tableOids.length; t++) {
			String entryId = tableOids[t];
			String oid = (String) oids.get(t);
			if (cache.isSupported(entryId)) {
				// atts is reused across groups and cleared so each group starts empty.
				atts.clear();
				// For a single-value group, atts gets the value the adapter returned for entryId.
				if (oids.contains(entryId)) {
					atts.put(oid, attributes.get(entryId));
				} else {
					// Row groups store the values the caller wrote, keyed by column name without
					// index, e.g. "ifAlias.5" becomes "ifAlias".
					String[] attributesForTable = getAttributesForTable(entryId, oids);
					for (int i1 = 0; i1 < attributesForTable.length; i1++) {
						String attOid = attributesForTable[i1];
						attOid = (attOid.indexOf(".") > 0 ? attOid.substring(0, attOid.indexOf(".")) : attOid);
						atts.put(attOid, values.get(attributesForTable[i1]));
					}
				}

				entry = cache.getCachedEntry(entryId);
				if (entry == null) {
					entry = new AxxCacheEntry(entryId, atts);
					cache.addEntry(new SNMPCacheFilter(entryId, entryId, null), entry);
				} else {
					entry.addValues(atts);
				}
				// Every matching filter is marked complete, not only the first.
				AxxCacheFilter[] filters = cache.findMatchingFilters(new SNMPCacheFilter(entryId, entryId, null));
				if (filters.length > 0) {
					for (int i1 = 0; i1 < filters.length; i1++) {
						filters[i1].setCompleteness(true);
					}
				}
			}
		}

		return attributes;
	}

	public Object setAttribute(String att, Object value, Object context) throws AttributesOperationException {
		return setAttribute(att, value, context, false);
	}

	/**
	 * Writes through the adapter first, then, except for "RawContext", caches the value under the
	 * name as given, e.g. "ifAlias.5" in the entry for "ifEntry.5". This differs from
	 * setAttributes, which strips the index from the key.
	 */
	public Object setAttribute(String att, Object value, Object context, boolean supressError)
			throws AttributesOperationException {
		AxxCacheEntry entry;
		Map values = new HashMap();
		values.put(att, value);
		Object res = adapter.setAttribute(att, value, context, supressError);
		if (!"RawContext".equals(context)) {
			String entryId = att;
			entryId = getTableOidForColumn(entryId);
			if (cache.isSupported(entryId)) {
				entry = cache.getCachedEntry(entryId);
				if (entry == null) {
					entry = new AxxCacheEntry(entryId, values);
					cache.addEntry(new SNMPCacheFilter(entryId, entryId, null), entry);
				} else {
					entry.addValues(values);
				}
				AxxCacheFilter[] filters = cache.findMatchingFilters(new SNMPCacheFilter(entryId, entryId, null));
				if (filters.length > 0) {
					for (int i = 0; i < filters.length; i++) {
						filters[i].setCompleteness(true);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Passes a null fromOid, so the cache path reads all entries of the table.
	 */
	public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context) {
		return getTable(tableOid, columnOids, null, rows, context);
	}

	/**
	 * For a supported table, the cached rows are used only if every entry exists and has a
	 * non-null value for every requested column. Otherwise the whole table is fetched from the
	 * adapter, every row is cached, and the requested columns are copied into the result.
	 */
	public SnmpTable getTable(String tableOid, String[] columnOids, String fromOid, int rows, Object context) {
		// Check if the cache supports the data which has been requested
		if (cache.isSupported(tableOid)) {

			boolean uncached = false; //Tell if the table is complete in the cache or not
			int tableCounter = 0; //Internal counter 
			String oid;
			SnmpTable table = new SnmpTable(columnOids); //The table to add the data to
			SnmpTable indexTable;
			SnmpTable completeTable; //If we have to search the adapter for data
			SNMPCacheFilter filter = new SNMPCacheFilter(tableOid, tableOid, null);
			// Without fromOid every cached entry of the table is read; with it, the read starts at
			// fromOid under the table filter.
			CachedSNMPIterator iter = (fromOid == null ? cache.getCachedEntries(tableOid)
					: cache.getCachedEntries(filter, fromOid)); //Data in the cache

			if (iter.size() > 0) {
				indexTable = new SnmpTable();
				indexTable.growTo(iter.size());
				Map values;
				AxxCacheEntry entry;
				// The table is sized to rows when rows is positive and smaller than the cached
				// count.
				if (iter.size() > rows && rows > 0) {
					table.growTo(rows);
				} else {
					table.growTo(iter.size());
				}
				Iterator i = iter;
				while (i.hasNext()) {
					oid = (String) i.next();
					entry = cache.getCachedEntry(oid);
					values = (entry == null ? null : entry.getValues());
					if (values != null) {
						for (int col = 0; col < columnOids.length; col++) {
							// The first missing column marks the row as missing, and any such miss
							// drops the cached result in favour of a full load.
							if (values.get(columnOids[col]) != null) {
								table.setValueAt(tableCounter, col, values.get(columnOids[col]));
							} else {
								uncached = true;
								break;
							}
						}
					} else
						uncached = true;
					if (uncached) {
						break;
					} else {
						// Entry id "ifEntry.3" is split into column name "ifEntry" and index "3".
						// Cached ids need a dot, because indexOf returns -1 otherwise and
						// substring throws.
						String oidName = oid.substring(0, oid.indexOf("."));
						String index = oid.substring(oid.indexOf(".") + 1);
						indexTable.setValueAt(tableCounter, oidName, index);
						tableCounter++;
					}
				}
				if (!uncached) {
					table.setIndexTable(indexTable);
					return table;
				}
			}

			// The full load always asks the adapter with rows -1, and fromOid is not used.
			completeTable = adapter.getTable(tableOid, columnOids, -1, context);
			indexTable = completeTable.getIndexTable();
			table.setIndexTable(indexTable);
			if (completeTable.getRowCount() > 0) {
				Map values;
				AxxCacheEntry addEntry;
				String entryId;
				String filterId = (tableOid.indexOf('.') >= 0 ? tableOid.substring(0, tableOid.indexOf(".")) : tableOid);
				filter = new SNMPCacheFilter(filterId, filterId, null);
				if (rows > 0 && completeTable.getRowCount() > rows) {
					table.growTo(rows);
				} else {
					table.growTo(completeTable.getRowCount());
				}
				// Each fetched row is cached under "table.index" with all its columns, whatever
				// columns were requested.
				for (int i = 0; i < completeTable.getRowCount(); i++) {
					values = new HashMap();
					for (int col = 0; col < completeTable.getColumnCount(); col++) {
						values.put(completeTable.getColumnName(col), completeTable.getValueAt(i, col));
					}
					entryId = (String) indexTable.getValueAt(i, 0);
					addEntry = new AxxCacheEntry(filterId + "." + entryId, values);
					cache.addEntry(filter, addEntry);
					for (int col = 0; col < columnOids.length; col++) {
						table.setValueAt(i, col, values.get(columnOids[col]));
					}
				}
				// Only the first matching filter is marked complete.
				AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
				if (filters != null && filters.length > 0) {
					filters[0].setCompleteness(true);
				}
			}
			return table;
		}
		// fromOid is not passed on in this path.
		return adapter.getTable(tableOid, columnOids, rows, context);
	}

	/**
	 * Builds a one-column "Index" table from the cached entry ids. If any listed id has no entry,
	 * the indexes are fetched from the adapter instead and each one is cached as an empty entry,
	 * and all matching filters are marked complete.
	 */
	public SnmpTable getIndexTable(String tableOid, Object context) {
		if (cache.isSupported(tableOid)) {
			SnmpTable table = new SnmpTable();
			SnmpTable completeTable;
			AxxCacheEntry entry;
			AxxCacheFilter[] filters;
			String filterId;
			table.addColumn("Index");
			//Get data in cache
			CachedSNMPIterator iter = cache.getCachedEntries(tableOid);
			boolean isExpired = false;
			if (iter.size() > 0) {
				int tableCounter = 0;
				String oid;
				String entryIndex;
				table.growTo(iter.size());
				Iterator i = iter;
				while (i.hasNext()) {
					oid = (String) i.next();
					entry = cache.getCachedEntry(oid);
					if (entry != null) {
						// Only the first dot splits the id, so "ifEntry.1.4" gives index "1.4".
						entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);
						table.setValueAt(tableCounter, 0, entryIndex);
					} else {
						isExpired = true;
						break;
					}
					tableCounter++;
				}
				if (!isExpired)
					return table;
			}

			completeTable = adapter.getIndexTable(tableOid, context);
			if (completeTable.getRowCount() > 0) {
				table.growTo(completeTable.getRowCount());
				filterId = (tableOid.indexOf('.') >= 0 ? tableOid.substring(0, tableOid.indexOf(".")) : tableOid);
				SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);
				String entryIndex;
				for (int i = 0; i < completeTable.getRowCount(); i++) {
					entryIndex = (String) completeTable.getValueAt(i, 0);
					// These entries carry no column values, so they serve index listings but give
					// no attribute values.
					entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap());
					cache.addEntry(filter, entry);
					table.setValueAt(i, "Index", entryIndex);
				}
				filters = cache.findMatchingFilters(filter);
				for (int i = 0; i < filters.length; i++) {
					filters[i].setCompleteness(true);
				}
			}
			return table;

		}
		return adapter.getIndexTable(tableOid, context);
	}

	/**
	 * Like the one-argument form, but starts the cached listing at startIndex and, after a reload,
	 * keeps only indexes under it. Every fetched index is still cached.
	 */
	public SnmpTable getIndexTable(String tableOid, String startIndex, Object context) {
		if (cache.isSupported(tableOid)) {
			AxxCacheEntry entry;
			String filterId;
			boolean isExpired;
			SnmpTable table = new SnmpTable();
			table.addColumn("Index");
			// A null start becomes "" and an index such as "3" becomes ".3", so the cache lookup
			// starts at "ifEntry.3".
			if (startIndex == null || startIndex == "")
				startIndex = "";
			else
				startIndex = (startIndex.startsWith(".") ? startIndex : "." + startIndex);
			SNMPCacheFilter cacheFilter = new SNMPCacheFilter(tableOid, tableOid, null);
			CachedSNMPIterator iter = cache.getCachedEntries(cacheFilter, tableOid + startIndex);
			isExpired = false;
			if (iter.size() > 0) {
				String oid, entryIndex;
				int tableCounter = 0;
				table.growTo(iter.size());
				Iterator i = iter;
				while (i.hasNext()) {
					oid = (String) i.next();
					entry = cache.getCachedEntry(oid);
					if (entry != null) {
						entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);
						table.setValueAt(tableCounter, "Index", entryIndex);
					} else {
						isExpired = true;
						break;
					}
					tableCounter++;
				}
				if (!isExpired)
					return table;
			}
			SnmpTable completeTable = adapter.getIndexTable(tableOid, context);
			if (completeTable.getRowCount() > 0) {
				filterId = (tableOid.indexOf('.') >= 0 ? tableOid.substring(0, tableOid.indexOf(".")) : tableOid);
				SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);
				int tableCounter = 0;
				// The leading dot is removed again, ".3" becomes "3", for comparing with raw
				// indexes.
				String testIndex = (startIndex.indexOf(".") < 0 ? startIndex : startIndex.substring(1));
				String entryIndex;
				for (int i = 0; i < completeTable.getRowCount(); i++) {
					entryIndex = (String) completeTable.getValueAt(i, 0);
					entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap());
					cache.addEntry(filter, entry);
					// An index is kept when it equals the start or continues it after a dot: start
					// "3" keeps "3" and "3.1" but not "31".
					if (entryIndex.startsWith(testIndex))
						if (entryIndex.length() == testIndex.length()
								|| (entryIndex.length() > testIndex.length() && entryIndex
										.charAt(testIndex.length()) == '.')) {
							// The table grows one row at a time, so it holds only the kept
							// indexes.
							table.growTo(tableCounter + 1);
							table.setValueAt(tableCounter, "Index", entryIndex);
							tableCounter++;
						}
				}
				AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
				for (int i = 0; i < filters.length; i++) {
					filters[i].setCompleteness(true);
				}

			}
			return table;
		} else
			return adapter.getIndexTable(tableOid, startIndex, context);
	}

	/**
	 * With no previous index, or one under BATCH_SIZE rows, this defers to the simpler overloads.
	 * Otherwise it starts from prevIndex, filtered by startIndex when one is given, and returns it
	 * unchanged when the cache holds as many entries as prevIndex has rows; if not, it rewrites
	 * the rows from the cache or, on a miss, from the adapter.
	 */
	public SnmpTable getIndexTable(String tableOid, SnmpTable prevIndex, String startIndex, Object context) {
		if (cache.isSupported(tableOid)) {
			if (prevIndex == null || prevIndex.getRowCount() < BATCH_SIZE)
				if (startIndex == null)
					return getIndexTable(tableOid, context);
				else
					return getIndexTable(tableOid, startIndex, context);
			else {
				AxxCacheEntry entry;
				String filterId;
				boolean isExpired;
				SnmpTable table = null;
				if (startIndex != null && startIndex != "") {
					table = new SnmpTable();
					table.addColumn(prevIndex.getColumnName(0));
					int tablePos = 0;
					for (int i = 0; i < prevIndex.getRowCount(); i++) {
						String index = (String) prevIndex.getValueAt(i, 0);
						// This uses a plain prefix test, so "3" also keeps "31", unlike the
						// dot-boundary test after a reload below.
						if (index.startsWith(startIndex)) {
							table.setValueAt(tablePos++, 0, index);
						}
					}
				} else
					table = prevIndex;
				if (startIndex == null || startIndex == "")
					startIndex = "";
				else
					startIndex = (startIndex.startsWith(".") ? startIndex : "." + startIndex);
				SNMPCacheFilter cacheFilter = new SNMPCacheFilter(tableOid, tableOid, null);
				CachedSNMPIterator iter = cache.getCachedEntries(cacheFilter, tableOid
						+ startIndex);
				isExpired = false;
				if (iter.size() > 0) {
					// The count is compared with prevIndex's rows, not with the filtered table.
					if (iter.size() == prevIndex.getRowCount())
						return table;
					String oid, entryIndex;
					int tableCounter = 0;
					table.growTo(iter.size());
					do {
						// Ids are read one at a time with next_n(1); the do-while reads at least
						// once, which the size check above allows.
						oid = (String) iter.next_n(1)[0];
						entry = cache.getCachedEntry(oid);
						if (entry != null) {
							entryIndex = entry.getId().substring(entry.getId().indexOf('.') + 1);
							table.setValueAt(tableCounter, 0, entryIndex);
						} else {
							isExpired = true;
							break;
						}
						tableCounter++;
					} while (iter.hasNext());
					if (!isExpired)
						return table;
				}
				// Rows are written from position 0 into the same table, overwriting its earlier
				// rows.
				SnmpTable completeTable = adapter.getIndexTable(tableOid, context);
				if (completeTable.getRowCount() > 0) {
					filterId = (tableOid.indexOf('.') >= 0 ? tableOid.substring(0, tableOid.indexOf(".")) : tableOid);
					SNMPCacheFilter filter = new SNMPCacheFilter(filterId, filterId, null);
					int tableCounter = 0;
					String testIndex = (startIndex.indexOf(".") < 0 ? startIndex : startIndex.substring(1));
					String entryIndex;
					for (int i = 0; i < completeTable.getRowCount(); i++) {
						entryIndex = (String) completeTable.getValueAt(i, 0);
						entry = new AxxCacheEntry(filterId + "." + entryIndex, new HashMap());
						cache.addEntry(filter, entry);
						if (entryIndex.startsWith(testIndex))
							if (entryIndex.length() == testIndex.length()
									|| (entryIndex.length() > testIndex.length() && entryIndex.charAt(testIndex
											.length()) == '.')) {
								table.growTo(tableCounter + 1);
								table.setValueAt(tableCounter, "Index", entryIndex);
								tableCounter++;
							}
					}
					AxxCacheFilter[] filters = cache.findMatchingFilters(filter);
					for (int i = 0; i < filters.length; i++) {
						filters[i].setCompleteness(true);
					}

				}
				return table;
			}
		} else
			return adapter.getIndexTable(tableOid, prevIndex, startIndex, context);
	}

	/**
	 * A null startIndex takes the no-start paths of the overload above.
	 */
	public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdx, Object context) {
		return getIndexTable(entryOid, prevIdx, null, context);
	}

	/**
	 * A supported table is read through getTable, with start as its rows limit, and wrapped in a
	 * CachedSNMPIterator holding the cache and the table's filter. The overloads pass the ""
	 * literal, which takes the branch without a start index, while any other start is passed to
	 * getTable as fromOid.
	 */
	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start,
			Object context) {

		if (cache.isSupported(tableOID)) {
			SnmpTableIterator iter = null;
			if (startIndex == "") {
				SnmpTable table = getTable(tableOID, columnOIDs, start, context);
				iter = new CachedSNMPIterator(cache, new SNMPCacheFilter(tableOID, tableOID, null), table);
			} else {
				SnmpTable table = getTable(tableOID, columnOIDs, startIndex, start, context);
				iter = new CachedSNMPIterator(cache, new SNMPCacheFilter(tableOID, tableOID, null), table);
			}

			return iter;
		}

		// Unsupported tables go to the wrapped adapter, which must be an AbstractSnmpAdapter.
		return ((AbstractSnmpAdapter) adapter).getSnmpTableIterator(tableOID, columnOIDs, startIndex, start, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, int start, Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, "", start, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex,
			Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, startIndex, 0, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, Object context) {
		return getSnmpTableIterator(tableOID, columnOIDs, "", 0, context);
	}

	/**
	 * Handles only MOID sources whose class name the cache supports and whose object id contains
	 * ':'. With a matching entry, a value change invalidates it and a deletion removes it. With no
	 * entry, a creation marks the filters for the part before ':' incomplete. Any other case
	 * leaves the cache as it is.
	 */
	public void handleNotification(Notification notification, Object handback) {
		AxxCacheEntry cacheEntry;

		Object notifSource = notification.getSource();
		if (notifSource instanceof MOID && cache.isSupported(((MOID) notifSource).getClassname())) {
			String oid = ((MOID) notifSource).getObjectId().toString();
			cacheEntry = cache.findMatchingEntry(oid);
			int idx = oid.indexOf(":");
			if (idx != -1) {
				if (cacheEntry != null) {
					if (notification instanceof AVCNotification) {
						cache.invalidate(oid);
					} else if (notification instanceof ODNotification) {
						cache.removeEntry(cacheEntry);
					}
				} else { //In this case there could be matching tables in the cache
					String oId = oid.substring(0, idx);
					AxxCacheFilter[] matchingFilters = cache.findMatchingFilters(new SNMPCacheFilter(oId, oid, null));
					if (matchingFilters.length > 0)
						if (notification instanceof OCNotification) {
							for (int i = 0; i < matchingFilters.length; i++) {
								((SNMPCacheFilter) matchingFilters[i]).setCompleteness(false);
							}
						}
				}
			}
		}
	}

	/**
	 * Notifications are handled one by one in list order.
	 */
	public void handleNotifications(List notifications, Object handback) {
		Iterator iter = notifications.iterator();
		Notification next;
		while (iter.hasNext()) {
			next = (Notification) iter.next();
			handleNotification(next, handback);
		}
	}

	/**
	 * Observable updates are ignored.
	 */
	public void update(Observable o, Object arg) {

	}

	/**
	 * The calls from here on pass straight to the wrapped adapter with no cache involvement,
	 * except shutdown, which also closes the cache.
	 */
	public void addTrapListener(TrapListener trapListener) {
		this.adapter.addTrapListener(trapListener);
	}

	public void removeTrapListener(TrapListener trapListener) {
		this.adapter.removeTrapListener(trapListener);
	}

	public void verifyTrapReceiver() throws Exception {
		this.adapter.verifyTrapReceiver();
	}

	public String getType() {
		return this.adapter.getType();
	}

	public void scanNetwork(String ipMask, String oid, String community, int retries, int timeout,
			ScanListener listener, Object handback) {
		this.adapter.scanNetwork(ipMask, oid, community, retries, timeout, listener, handback);
	}

	/**
	 * This is the only synchronized method here, and it locks this wrapper rather than the
	 * adapter.
	 */
	public synchronized void cancelScan(ScanListener listener) {
		this.adapter.cancelScan(listener);
	}

	public void setDebugLevel(Priority lvl) {
		this.adapter.setDebugLevel(lvl);
	}

	public void setDebugCategoryName(String name) {
		this.adapter.setDebugCategoryName(name);
	}

	public Priority getDebugLevel() {
		return this.adapter.getDebugLevel();
	}

	public String getDebugCategoryName() {
		return this.adapter.getDebugCategoryName();
	}

	public boolean isConnected() {
		return this.adapter.isConnected();
	}

	/**
	 * The properties field is not updated, so a later setup call would still use the old IP.
	 */
	public void setConfig(SnmpProperties config) {
		this.adapter.setConfig(config);

	}

	public SnmpProperties getConfig() {
		return this.adapter.getConfig();
	}

	public void addAnonymTrapListener(String ipMask, AnonymTrapListener l) {
		this.adapter.addAnonymTrapListener(ipMask, l);
	}

	public void removeAnonymTrapListener(String ipMask, AnonymTrapListener l) {
		this.adapter.removeAnonymTrapListener(ipMask, l);
	}

	public void setTrapsEnabled(boolean enabled) {
		this.adapter.setTrapsEnabled(enabled);
	}

	public boolean getTrapsEnabled() {
		return this.adapter.getTrapsEnabled();
	}

	/**
	 * The cache is closed by the adapter's IP, which matches the cache from setup only while that
	 * IP equals properties.getIp(). Without a registered factory the cache is left open.
	 */
	public void shutdown() {
		this.adapter.shutdown();

		// Close the cache for this IP
		ServiceLocator locator = ServiceLocator.getInstance();
		CacheFactory cf = (CacheFactory) locator.lookup("CacheFactory", false);
		if (cf != null) {
			cf.closeCache(this.getIp());
		}
	}

	public String getCommunity() {
		return this.adapter.getCommunity();
	}

	public void setCommunity(String s) {
		this.adapter.setCommunity(s);
	}

	public String getIp() {
		return this.adapter.getIp();
	}

	public String getMappingType() {
		return this.adapter.getMappingType();
	}

	public int getRetries() {
		return this.adapter.getRetries();
	}

	public int getTimeout() {
		return this.adapter.getTimeout();
	}

	public void setPingEnabled(boolean enabled) {
		this.adapter.setPingEnabled(enabled);
	}

	public void setStatisticsEnable(boolean enabled) {
		this.adapter.setStatisticsEnable(enabled);
	}

	public boolean isStatisticsEnabled() {
		return this.adapter.isStatisticsEnabled();
	}

	public String getStatistics() {
		return this.adapter.getStatistics();
	}

	public String getSerialNumber() {
		return this.adapter.getSerialNumber();
	}

	public void addIpAlias(String ip) {
		this.adapter.addIpAlias(ip);
	}

	public void removeIpAlias(String ip) {
		this.adapter.removeIpAlias(ip);
	}

	public Set getIpAliases() {
		return this.adapter.getIpAliases();
	}

	public void setIpAliases(Set ipAliases) {
		this.adapter.setIpAliases(ipAliases);
	}

	public void handlePingReport(PingReport report) {
		this.adapter.handlePingReport(report);
	}

	public void addPingReportListener(PingReportListener pingReportListener) {
		this.adapter.addPingReportListener(pingReportListener);
	}

	public void setAccessHelper(IPAccessHelper accessHelper) {
		this.adapter.setAccessHelper(accessHelper);
	}

	public MOID getRootMoid() {
		return adapter.getRootMoid();
	}

	public void setRootMoid(MOID root) {
		adapter.setRootMoid(root);
	}

	public void resetUnsuccessfulOperationTimer() {
		adapter.resetUnsuccessfulOperationTimer();
	}

}
