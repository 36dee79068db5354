/*
 * Exposes one SNMP-managed network element as a managed resource. Attribute reads and writes, row
 * creation and deletion, table iteration and batches are resolved through a per-equipment-type
 * mapping table into OID operations on an SnmpAdapter, and the results are turned back into
 * attribute lists and MOIDs. Construction wires the mapping table, adapter, trap mapper, alarm
 * loader and loader manager from the SnmpProperties; startup then creates the TrapSync, registers
 * this object as trap listener and may queue a soft resync; shutdown undoes these steps. Traps and
 * connection events from the adapter become notifications handed to the TrapSync, while one static
 * resync blocker is counted up in startup and down in shutdown under a shared lock.
 */
package no.dravivio.il.snmp;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.ShutdownInProgressException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.thread.ThreadBlocker;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.trapsync.SyncFactory;
import no.dravivio.il.snmp.trapsync.TrapSync;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchCreate;
import no.dravivio.mgt.BatchDelete;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.BatchSet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.NetworkElementResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.impl.AbstractManagedResource;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.query.DefaultLoader;
import no.dravivio.mgt.query.LoaderManager;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Category;

public class SnmpResource extends AbstractManagedResource implements Serializable, TrapListener, NetworkElementResource {
	final static long serialVersionUID = 8477557576380000431L;
	private static final String THREAD_POOL_NAME = "GlobalThreadPool";
	/**
	 * Per-thread holder for a TimeoutSetting, so a timeout chosen on one calling thread does not
	 * leak into others.
	 */
	public static final ThreadLocal<TimeoutSetting> TIMEOUTS = new ThreadLocal<TimeoutSetting>();
	/**
	 * Immutable timeout value with an optional validity window that starts when the setting is
	 * constructed.
	 */
	static public class TimeoutSetting {
		public final Long timeoutMillis;
		public final Long period, periodStart;

		public TimeoutSetting(Long timeout) {
			this(timeout, null);
		}
		/**
		 * periodStart is read from the clock here, so the window counts from creation, not from
		 * when the setting is stored or first used.
		 */
		public TimeoutSetting(Long timeout, Long period) {
			this.timeoutMillis = timeout;
			this.period = period;
			this.periodStart = System.currentTimeMillis();
		}
		/**
		 * Valid only while a period was given and fewer than period milliseconds have passed since
		 * construction; e.g. period 5000 created at time T is valid until just before T+5000.
		 * Without a period the setting is never valid, whatever timeoutMillis holds.
		 */
		public boolean isValid() {
			if (period==null) return false;
			return System.currentTimeMillis() < periodStart + period;
		}
	}

	static boolean ALLOW_DEBUG=true;
	static boolean DEBUG_DISCONNECTED=false;

	static Category cat = Category.getInstance("il.snmp.SnmpResource");

	/**
	 * Shared by every instance: the first startup creates the blocker, and the
	 * releaseResyncBlocker call that brings instancecount back to zero stops it. Both fields are
	 * only touched while holding resyncBlockerLock.
	 */
	private static ThreadBlocker resyncBlocker = null;
	private static Object resyncBlockerLock = new Object();
	private static int instancecount = 0;

	/**
	 * Transient fields are skipped by Java serialization; they hold the live mapping table,
	 * adapter and helpers wired by setConfig and startup.
	 */
	private transient SnmpMappingTable mappingTable;


	private transient SnmpAdapter adapter = null;

	private transient TrapMapper snmpTrapMapper;

	private transient MBeanContainer mbeanContainer;

	private transient IdentificationFunction idFunct;

	private transient AlarmStatusLoader alarmLoader = null;

	private transient TrapSync ts;
	/**
	 * Set only after startup gets past trap listener registration and cleared first thing in
	 * shutdown; isConnected and shutdown both depend on it.
	 */
	private transient boolean isStarted = false;
	/**
	 * Set at the end of shutdown; from then on getAdapter throws instead of handing out the
	 * adapter.
	 */
	private transient boolean shutdownInProgress = false;
	private transient IPAccessHelper ipAccessHelper = null;

	/**
	 * getProperties hands out clones of this configuration rather than the object itself.
	 */
	private SnmpProperties snmpConfig;

	/**
	 * Order matters: setConfig runs first because it sets the equipment type and adapter that
	 * alarm loader creation reads. Loader settings and the id function come from the config entry
	 * only when one exists; otherwise alarmLoader and idFunct stay null and no loader manager is
	 * installed here.
	 */
	public SnmpResource(RID resourceId, SnmpProperties snmpProps) {
		super();
		setRID(resourceId);
		setConfig(snmpProps);
		setUserLabel("SNMPResource");

		SnmpConfigEntry configEntry = snmpProps.getSnmpConfigEntry();
		if (configEntry != null) {

			String alarmLoaderClass = configEntry.getAlarmStatusLoaderClass();
			setAlarmLoaderClass(alarmLoaderClass);
			setSynchLoaderClasses((Collection)configEntry.get("loaders"));
			idFunct = configEntry.getIdFunction();
		}

	}

	public SnmpMappingTable getMappingTable() {
		return mappingTable;
	}

	/**
	 * Most operations go through this accessor instead of the field, so after shutdown they fail
	 * with ShutdownInProgressException instead of receiving the nulled adapter.
	 */
	public SnmpAdapter getAdapter() {
		if (shutdownInProgress) {
			throw new ShutdownInProgressException("SnmpResource");
		}
		else {
			return adapter;
		}
	}

	/**
	 * Single-attribute read delegated to the mapping table, which resolves the attribute to an OID
	 * or a constant and reads it through the adapter. SystemExceptions are logged at debug level
	 * and rethrown unchanged.
	 */
	public Object getAttribute(MOID moid, String attribute,
	                           boolean supressError) {
		try {
			return mappingTable.get(moid, attribute, supressError, getAdapter());
		} catch (SystemException se) {
			cat.debug("getAttribute", se);
			throw se;
		}
	}

	public Object getAttribute(MOID moid, String attribute) {
		return getAttribute(moid, attribute, false);
	}

	/**
	 * Resolves every requested attribute first, putting constant values straight into the result
	 * and collecting OIDs in one list, so the device is asked only once for all of them. A null
	 * attribute array means every attribute entry of the bean mapping for context plus classname.
	 * An unmapped name aborts the whole call with EnvironmentException even when errors are
	 * suppressed; suppression only affects logging.
	 */
	public AttributeList getAttributes(MOID moid, String[] attributes,
	                                   boolean supressError) {
		AttributeList retval = new AttributeList();
		// Keyed by OID, so if two attributes share an OID the later name wins and both result
		// entries carry that name.
		Map<String,String> att2oid = new HashMap<String,String>();
		List<String> oidList = new ArrayList<String>();
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				ValueOrOid valOid = mappingTable.getValueOrOid(moid,
				                                               attributes[i],
				                                               supressError,
				                                               getAdapter());
				if (valOid == null) {
					if (!supressError) {
						cat.debug("Unable to find mapping for " + attributes[i]);
					}
					throw new EnvironmentException("Unable to find SNMP mapping for " + attributes[i]);
				}
				// type 1: the value is an OID to be read from the device
				if (valOid.getType() == ValueOrOid.OID) {
					String attrOid = (String)valOid.getValue();
					oidList.add(attrOid);
					att2oid.put(attrOid, attributes[i]);
				}
				else {
					retval.add(new Attribute(attributes[i], valOid.getValue()));
				}
			}

		} else {
			// The mapping key is the MOID context concatenated with the classname, the same key
			// form that exists uses.
			SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getContext() + moid.getClassname());
 
			Collection attEntries = beanMapping.getAttEntries();
			Iterator iter = attEntries.iterator();
			while (iter.hasNext()) {
				MappingEntry entry = (MappingEntry)iter.next();
				String attName = entry.getAttribute();
				ValueOrOid valOid = entry.getValueOrOid(moid,
				                                               attName,
				                                               supressError,
				                                               this.adapter);
				if (valOid.getType() == ValueOrOid.OID) {
					String attrOid = (String)valOid.getValue();
					oidList.add(attrOid);
					att2oid.put(attrOid, attName);
				}
				else {
					retval.add(new Attribute(attName, valOid.getValue()));
				}
			}
		}


		// Stays empty when every attribute was a constant, so the device is not contacted at all.
		Map adapterRes = new HashMap();
		if (oidList.size() > 0) {
			adapterRes = getAdapter().getAttributes(oidList, supressError, null);
		}

		if (cat.isDebugEnabled()) {
			String resStr = "SNMPResource - GetAttributes returned:\n";
			Set keys = adapterRes.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String nvpair = (String)iter.next();
				Object obj = adapterRes.get(nvpair);
				if (cat.isDebugEnabled())
					resStr += "  " + nvpair + ":" + obj + "\n";
			}
			if (cat.isDebugEnabled())
				cat.debug(resStr);
		}

		Iterator oidIter = oidList.iterator();
		while (oidIter.hasNext()) {
			String key = (String)oidIter.next();
			Object value = null;

			// The value is first looked up under the OID text before its first dot, e.g. key
			// 'ifDescr.3' is tried as 'ifDescr', then under the full key.
			if (key != null) {
				if (key.indexOf('.') == -1) {
					value = adapterRes.get(key);
				}
				else {
					value = adapterRes.get(key.substring(0, key.indexOf(".")));
				}
			}

			if (value == null) {
				value = adapterRes.get(key);
			}

			// A missing value becomes an AttributesOperationException reading 'Not connected' when
			// the adapter is disconnected and 'Value NA' otherwise; only the connected case is
			// logged, and only when errors are not suppressed.
			if (value == null) {
				boolean connected = getAdapter().isConnected();
				if (!supressError && connected) {
					cat.error("Returned value was null for " + key);
				}
				String m;
				if (!connected) { m = "Not connected"; } else { m = "Value NA"; }
				value = new AttributesOperationException(m);
				retval.setContainsException(true);
			}
			// OID results are appended in oidList order after any constants already added, so with
			// mixed constants and OIDs the output order differs from the request order.
			retval.add(new Attribute(att2oid.get(key), value));
		}
		return retval;
	}

	/**
	 * Turns batches of SnmpTable rows into AttributeLists, each carrying an Id MOID built from the
	 * table OID and the row index so it can later become a MoAttributeList.
	 */
	private class SnmpTableIteratorWrapper extends AbstractAxxIterator {

		private SnmpTableIterator iter;
		private String columnNames[];
		private String tableOid;
		private String beanClass;
		private String oidContext;

		public SnmpTableIteratorWrapper(SnmpTableIterator iter,
		                                String columnNames[],
		                                String tableOid,
		                                String beanClass, String oidContext) {
			this.oidContext = oidContext;
			if (oidContext != null && oidContext.charAt(0) != '<') {
				oidContext = "<" + oidContext + ">";
			}

			this.beanClass = beanClass;
			this.tableOid = tableOid;
			this.iter = iter;
			this.columnNames = columnNames;
		}

		/**
		 * Each row's Id is context + tableOid + ':' + index, with the index taken from column 0 of
		 * the table's index table; e.g. tableOid 'ifEntry' and index '3' give 'ifEntry:3'. Column
		 * values are named by position from columnNames, so the adapter must return columns in the
		 * order their OIDs were requested. A null table yields an empty array.
		 */
		public Object[] next_n(int n) {

			RID rid = getRID();
			SnmpTable table = iter.next_n_table(n);

			AttributeList[] result;
			if (table != null) {
				SnmpTable indexTable = table.getIndexTable();
				result = new AttributeList[table.getRowCount()];
				for (int i = 0; i < result.length; i++) {
					result[i] = new AttributeList();

					String idx = (String)indexTable.getValueAt(i, 0);

					StringBuffer oid = new StringBuffer();
					if (oidContext != null)
						oid.append(oidContext);
					oid.append(tableOid).append(":").append(idx);

					MOID id = new MOID(beanClass, oid.toString(), rid);

					result[i].add("Id", id);

					List row = table.getRow(i);
					for (int j = 0; j < row.size(); j++) {
						Object val = row.get(j);
						result[i].add(columnNames[j], val);
					}
				}
			} else {
				result = new AttributeList[0];
			}
			return result;
		}

		public boolean hasNext() {
			return iter.hasNext();
		}

		public int size() {
			return iter.size();
		}

		public void close() {
			iter.close();
		}
	}


	/**
	 * Wraps an adapter table iterator so callers see attribute names instead of OIDs as column
	 * names, plus one extra column per constant-valued attribute holding the same value in every
	 * row.
	 */
	private class SNMPResourceIterator implements SnmpTableIterator {

		private SnmpTableIterator sti;
		private Map att2oid;
		private Map constants;

		public SNMPResourceIterator(SnmpTableIterator sti, Map att2oid, Map constants) {
			this.sti = sti;
			this.att2oid = att2oid;
			this.constants = constants;
		}

		// Renames the OID columns to attribute names and appends the constant-valued columns.
		private SnmpTable fixTable(SnmpTable table) {
			// Each column name is looked up in att2oid; a column whose OID is not in the map ends
			// up with a null name.
			if (table == null) return null;
			List oldNames = table.getColumnNames();
			int cols = table.getColumnCount();
			if (cat.isDebugEnabled())
				cat.debug("cols: " + cols);
			for (int i = 0; i < cols; i++) {
				table.setColumnName(i, (String)att2oid.get(oldNames.get(i)));
			}

			// Constant columns follow the OID columns in the map's iteration order, which is
			// insertion order for the LinkedHashMap the startIndex overload passes.
			Iterator iter = constants.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String)iter.next();
				table.addColumn(name);
				for (int i = 0; i < table.getRowCount(); i++) {
					table.setValueAt(i, name, constants.get(name));
				}
			}
			if (cat.isDebugEnabled())
				cat.debug("fixed table: " + table.print_table());
			return table;
		}

		public SnmpTable next_n_table(int num) {
			SnmpTable st = sti.next_n_table(num);
			return fixTable(st);
		}

		/**
		 * Returns a table of up to one row, not a bare row object.
		 */
		public Object next() {
			return next_n_table(1);
		}

		/**
		 * Each element from the wrapped iterator is cast to SnmpTable and renamed, replacing it in
		 * the same array.
		 */
		public Object[] next_n(int num) {
			Object[] objs = sti.next_n(num);
			for (int i = 0; i < objs.length;i++) {
				SnmpTable st = (SnmpTable)objs[i];
				objs[i] = fixTable(st);
			}
			return objs;
		}

		public boolean hasNext() {
			return sti.hasNext();
		}

		public int size() {
			return sti.size();
		}

		public void close() {
			sti.close();
		}

		public int getPreferredBatchSize() {
			return sti.getPreferredBatchSize();
		}

		/**
		 * Rows come from the device; removal through the iterator is not offered.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Last stage of getIterator: pairs each row's AttributeList with the MOID that the row
	 * producers stored under 'Id'.
	 */
	private class MoAttributeListTransformer implements Transformer {
		public Object transform(Object arg0) {
			AttributeList attList = (AttributeList)arg0;
			MOID moidAtt = (MOID)attList.getValue("Id");
			return new MoAttributeList(moidAtt, attList);
		}
	}

	/**
	 * Chooses one of three strategies by comparing how many index parts the filter fixes with the
	 * mapping's index count: more gives an empty iterator, exactly as many reads at most one row
	 * directly by MOID, fewer walks the device table using the filter as an index prefix. The
	 * include predicate from a ManagedResourceWhere filters the rows, and every row is finally
	 * wrapped as a MoAttributeList.
	 */
	public AxxIterator getIterator(String beanClassName,
	                               String context, IWhere where, String[] attNames) {

		Object o = null;
		String key = beanClassName;


		// The context is wrapped as '<ctx>' unless it already starts with '<' and then prefixed to
		// the class name to form the mapping key, e.g. 'eth' and 'Port' give '<eth>Port'.
		if (context != null) {
			if (context.charAt(0) != '<') {
				context = "<" + context + ">";
			}
			key = context + key;
		}
		SnmpBeanMapping mapping = mappingTable.getBeanMapping(key);

		String filter = "";
		Predicate include_predicate = null;
		int filter_indexes = 0;

		if (where != null) {
			if (where instanceof ManagedResourceWhere) {
				ManagedResourceWhere m_where = (ManagedResourceWhere)where;
				filter = m_where.getIndexFilter();
				include_predicate = m_where.createAVFLPredicate();
				// Index count is the number of dot-separated parts, e.g. '1.4' counts 2; an empty
				// filter counts 0.
				filter_indexes = ("".equals(filter)) ? 0 : filter.split("\\.").length;
			}
			else if (where instanceof AttributeList) {

				// An AttributeList where joins its values in list order with dots, e.g. values 1
				// and 4 give '1.4', and counts one index per attribute; attribute names play no
				// part.
				AttributeList whLst = (AttributeList)where;
				Iterator whIter = whLst.iterator();
				if (whIter.hasNext()) {
					Attribute att = (Attribute)whIter.next();
					StringBuffer fTmp = new StringBuffer(String.valueOf(att.getValue()));
					if (whIter.hasNext()) {
						do {
							att = (Attribute)whIter.next();
							fTmp.append(".");
							fTmp.append(att.getValue());
						} while (whIter.hasNext());
					}
					filter = fTmp.toString();
				}
				filter_indexes = whLst.size();
			}
			else {
				cat.warn("getIterator: Unknown IWhere impl:" + where);
			}
		}
		// Without a predicate every row passes.
		if (include_predicate == null)
			include_predicate = PredicateUtils.truePredicate();

		if (mapping != null) {
			Map oids = new LinkedHashMap();

			Collection attEntries = mapping.getAttEntries();
			Iterator iter = attEntries.iterator();

			// Only entries with a usable OID become columns: a null OID, the literal 'NA' and
			// index entries that have mappers are left out.
			while (iter.hasNext()) {
				MappingEntry entry = (MappingEntry)iter.next();
				String oid = entry.getSnmpOid();
				if ((oid != null) && (!"NA".equals(oid)) && !(entry instanceof IndexEntry && ((IndexEntry)entry).getMappers() != null)) {
					oids.put(entry.getAttribute(), oid);
				}
			}

			// A null name list keeps every mapped column; a non-empty list keeps only the named
			// attributes that have columns, in request order, and drops the rest without error.
			if (attNames != null) {
				Map tmpOids = new LinkedHashMap();
				
				// With an empty name list, only the first column whose OID starts with the table
				// OID up to "Entry" is kept. For "ifEntry" the prefix is "if". A table OID without
				// "Entry" is used whole as the prefix.
				if (attNames.length == 0){ 
					if (oids.size() == 0){
						cat.warn("Need atleast one attr directly to the table...");
					}
					String tableOidPrefix = mapping.getOid();
					if (tableOidPrefix != null) {
						int entryPos = tableOidPrefix.indexOf("Entry");
						if (entryPos != -1) {
							tableOidPrefix = tableOidPrefix.substring(0, entryPos);
						}
						
						boolean found = false;
						Iterator iter1 = oids.keySet().iterator();
						while (iter1.hasNext() && !found){
							String next_key = (String)iter1.next();
							String next_val = (String)oids.get(next_key);
							if (next_val.startsWith(tableOidPrefix)) {
								found = true;
								tmpOids.put(next_key,next_val);
							}
						}
					}
				}
				else {
					for (int i = 0; i < attNames.length; i++) {
						String att = attNames[i];
						String oid = (String)oids.get(att);
						if (oid != null) {
							tmpOids.put(att, oid);
						}
					}
				}
				oids = tmpOids;
			}

			// Compare the filter's index count with the index count the mapping declares.
			int cfg_indexes = mapping.getNumberOfIndexes();
			if (filter_indexes > cfg_indexes){
				cat.warn("Oversized filter (or missing idx config) for " + beanClassName + ". EQ:" +
				         getEquipmentType() + ". FILTER:'" + filter + "', indexes:" + cfg_indexes);
				o = new EmptyIterator();
			} else if (filter_indexes == cfg_indexes) {
				// Full index: the row is addressed directly as context + tableOid + ':' + filter,
				// e.g. 'ifEntry:3', with 'single' standing for a missing table OID.
				String tableOid = mapping.getOid();
				if (tableOid == null) {
					cat.warn("tableOid missing for " + beanClassName);
					tableOid = "single";
				}
				String beanCtx = (context != null) ? context : "";
				MOID bean = new MOID(beanClassName, beanCtx + tableOid + ":" + filter, getRID());
				AttributeList single_entry = null;
				
				// Without requested names, existence is probed by reading the first mapped column;
				// a RemoteException means the row is absent, and with no mapped columns no entry
				// is made either. A found entry holds only its Id.
				if (attNames == null || attNames.length == 0) {
					boolean exists = true;
					if (oids != null && !oids.isEmpty()) {
						String first = (String)oids.keySet().iterator().next();
						try {
							getAttribute(bean, first);
						} catch (RemoteException re) { exists = false; }
						if (exists) {
							single_entry = new AttributeList();
							single_entry.add("Id", bean);
						}
					}
				} else {
					// With names, a RemoteException leaves the row out instead of failing the
					// iteration.
					try {
						single_entry = getAttributes(bean, attNames);
					} catch (RemoteException re) {
					}
				}

				
				List list = new ArrayList();
				// The predicate is checked on this single row as well; a failing row gives an
				// empty iterator.
				if (single_entry != null && include_predicate.evaluate(single_entry))
					list.add(single_entry);

				o = new AxxIteratorWrapper(list);

			}  else {

				// Partial index: the device table is walked with the filter as prefix, and
				// attNames is replaced by the column map keys so names line up position by
				// position with columnOids.
				boolean querySnmp = true;
				String[] columnOids = (String[])oids.values().toArray(new String[oids.size()]);
				attNames = (String[])oids.keySet().toArray(new String[oids.size()]);

				String tableOid = mapping.getOid();

				if (tableOid == null && columnOids.length == 0) {
					cat.error("getIterator:Missing both tableOid and columnIfo for " + beanClassName + ". Return empty set");
					o = EmptyIterator.getInstance();
					querySnmp = false;
				}

				// Without a table OID the adapter derives one from the first column OID; the
				// adapter must be a CachedSNMPAdapter or an AbstractSnmpAdapter here, as the casts
				// require.
				if  (tableOid == null && columnOids.length > 0) {
					cat.warn("tableOid missing for " + beanClassName);
					SnmpAdapter adapter = getAdapter();
					if (adapter instanceof CachedSNMPAdapter) {
						tableOid = ((CachedSNMPAdapter)adapter).getTableOidForColumn(columnOids[0]);
					}
					else
						tableOid = ((AbstractSnmpAdapter)getAdapter()).getTableOidForColumn(columnOids[0]);
				}

				if (querySnmp) {
					SnmpTableIterator snmpIter = getAdapter().getSnmpTableIterator(tableOid, columnOids, filter, null);
					o = new SnmpTableIteratorWrapper(snmpIter, attNames, tableOid, beanClassName, context);

				}
			}
		} 

		// Still null only when no bean mapping exists for the key.
		if (o == null)
			o = new EmptyIterator();

		// Rows are filtered as plain AttributeLists, the same form the single-row branch
		// evaluates, and only then converted.
		AxxIteratorWrapper filtered = new AxxIteratorWrapper((AxxIterator)o, include_predicate);

		return new AxxIteratorWrapper(filtered, new MoAttributeListTransformer());

	}

	/**
	 * Maps each attribute to an OID column or a constant and opens a device table iterator over
	 * the OID columns, wrapped so rows come back under attribute names with constant columns
	 * added. Names starting lowercase are capitalized in the caller's own array before lookup.
	 * Unmapped names are skipped, and their slot in oidList stays null, as does each constant
	 * attribute's slot.
	 */
	public SnmpTableIterator getIterator(MOID moid, String tableOid,
	                                     String[] attributes, boolean supressError) {
		SnmpTableIterator retval = null;
		HashMap att2oid = new HashMap();
		HashMap vals = new HashMap();
		String[] oidList = new String[attributes.length];

		for (int i = 0; i < attributes.length; i++) {
			if (Character.isLowerCase(attributes[i].charAt(0))) {
				cat.warn("Lowercase attribute : " + moid.toString() + ":" + attributes[i]);
				attributes[i] = StringUtil.capitalize(attributes[i]);
			}

			ValueOrOid valOid = mappingTable.getValueOrOid(moid,
			                                               attributes[i],
			                                               supressError,
			                                               getAdapter());
			if (valOid == null && !supressError) {
				cat.error("Unable to find mapping for " + attributes[i]);
			}
			if (valOid == null) {
				continue;
			}
			if (valOid.getType() == ValueOrOid.OID) {
				String attrOid = (String)valOid.getValue();
				// A trailing dot is dropped, e.g. 'ifDescr.' becomes 'ifDescr', before the OID
				// goes into both the column list and the rename map.
				if (attrOid.endsWith(".")) {
					attrOid = attrOid.substring(0, attrOid.length() - 1);
				}
				oidList[i] = attrOid;
				att2oid.put(attrOid, attributes[i]);
			}
			else {
				vals.put(attributes[i], valOid.getValue());
			}
		}

		retval = getAdapter().getSnmpTableIterator(tableOid, oidList, null);

		return new SNMPResourceIterator(retval, att2oid, vals);
	}


	/**
	 * Same flow as the previous overload, but the walk starts at startIndex and the constants keep
	 * insertion order, so the extra columns appear in request order.
	 */
	public SnmpTableIterator getIterator(MOID moid, String tableOid,
	                                     String[] attributes, String startIndex, boolean supressError) {
		SnmpTableIterator retval = null;
		Map<String,String> att2oid = new HashMap<String,String>();
		Map<String,Object> vals = new LinkedHashMap<String,Object>();
		String[] oidList = new String[attributes.length];

		for (int i = 0; i < attributes.length; i++) {
			if (Character.isLowerCase(attributes[i].charAt(0))) {
				cat.warn("Lowercase attribute : " + moid.toString() + ":" + attributes[i]);
				attributes[i] = StringUtil.capitalize(attributes[i]);
			}

			ValueOrOid valOid = mappingTable.getValueOrOid(moid,
			                                               attributes[i],
			                                               supressError,
			                                               getAdapter());
			if (valOid == null && !supressError) {
				cat.error("Unable to find mapping for " + attributes[i]);
			}
			if (valOid == null) {
				continue;
			}
			if (valOid.getType() == ValueOrOid.OID) {
				String attrOid = (String)valOid.getValue();
				if (attrOid.endsWith(".")) {
					attrOid = attrOid.substring(0, attrOid.length() - 1);
				}
				oidList[i] = attrOid;
				att2oid.put(attrOid, attributes[i]);
			}
			else {
				vals.put(attributes[i], valOid.getValue());
			}
		}

		retval = getAdapter().getSnmpTableIterator(tableOid, oidList, startIndex, null);

		return new SNMPResourceIterator(retval, att2oid, vals);
	}


	public AttributeList getAttributes(MOID moid, String[] attributes) {
		return getAttributes(moid, attributes, false);
	}

	/**
	 * False before startup completes and after shutdown, whatever the adapter reports.
	 */
	public boolean isConnected() {
		if (adapter != null && isStarted) {
			if (!adapter.isConnected()) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}

	public void setAttribute(MOID moid, String attribute, Object value)
			throws AttributeOperationException {
		setAttribute(moid, attribute, value, false);
	}

	/**
	 * The mapping table may expand one attribute into several through transform; the group is then
	 * written with setAttributes in one adapter call, otherwise the single transformed name and
	 * value are written through the mapping table.
	 */
	public void setAttribute(MOID moid, String attribute, Object value,
	                         boolean supressError)
			throws AttributeOperationException {
		AttributeList attList = new AttributeList();
		attList.add(new Attribute(attribute, value));
		attList = mappingTable.transform(moid.getClassname(), attList);
		if (attList.size() > 1)
			setAttributes(moid, attList);
		else {
			attribute = attList.getAttribute(0).getName();
			value = attList.getAttribute(0).getValue();
			mappingTable.set(moid, attribute, getAdapter(), value, supressError);
		}
	}

	public void setAttributes(MOID moid, AttributeList attrList)
			throws AttributesOperationException {
		setAttributes(moid, attrList, false);
	}

	/**
	 * Every attribute is resolved to an OID before anything is sent, so one unmapped attribute
	 * aborts the whole write with nothing written. AxxValue wrappers are unwrapped to their plain
	 * value, and the writes go out in one adapter call keyed by OID in list order.
	 */
	public void setAttributes(MOID moid, AttributeList attrList,
	                          boolean supressError)
			throws AttributesOperationException {

		Map<String,Object> attributeMap = new LinkedHashMap<String,Object>();

		attrList = mappingTable.transform(moid.getClassname(), attrList);
		for (int i = 0; i < attrList.size(); i++) {
			Attribute attr = attrList.getAttribute(i);
			String attrOid = mappingTable.getOID(moid, attr.getName(), false, getAdapter());
			if (attrOid == null) {
				AttributesOperationException aoe = new AttributesOperationException(
	                    moid, "Could not find snmp mapping for moid:" + moid + " attribute:" + attr.getName());
				aoe.fillInStackTrace();
				cat.error("Could not find snmp mapping for moid:" + moid + " attribute:" + attr.getName(), aoe);
				throw aoe;
			}

			Object val = attr.getValue();
			if (val instanceof AxxValue)
				val = ((AxxValue)val).getValue();
			// Two attributes resolving to the same OID leave only the later value.
			attributeMap.put(attrOid, val);
		}
		getAdapter().setAttributes(attributeMap, null);
	}

	/**
	 * Prefers the Class and Oid properties configured for the equipment type in the component
	 * list; only when either is missing does it ask the trap mapper, which must then be an
	 * SnmpTrapMapper.
	 */
	public MOID getRootMoid() {
		RID rid = getRID();
		ComponentList list = ComponentListImpl.getInstance();
		String rootClass = list.getProperty(getEquipmentType(), "Class");
		String rootOid = list.getProperty(getEquipmentType(), "Oid");
		MOID eqRoot = null;
		if (rootOid != null && rootClass != null)
			eqRoot = new MOID(rootClass, rootOid, rid);
		else {
			eqRoot = ((SnmpTrapMapper)snmpTrapMapper).getRootMoid(rid);
		}
		return eqRoot;
	}


	/**
	 * Callers get a clone, so entries they change do not reach this resource's configuration.
	 */
	public Properties getProperties() {
		return (Properties)snmpConfig.clone();
	}

	/**
	 * Wires everything derived from the config: equipment type, features, the mapping table for
	 * that type, the adapter, the MBean container and the trap mapper, then hands the root MOID to
	 * the adapter. The adapter comes from a registered SnmpFactory, else from a fixed adapter
	 * class loaded by name. Any exception is logged and swallowed, so construction finishes with
	 * whatever was set before the failure; a null config leaves all of it unset.
	 */
	private void setConfig(SnmpProperties snmpConfig) {

		if (snmpConfig != null) {
			try {
				this.snmpConfig = snmpConfig;
				ServiceLocator locator = ServiceLocator.getInstance();

				String mappingType = snmpConfig.getEqId();
				// The config's eq id serves both as equipment type and as the key for the 'snmp'
				// and 'traps' containers.
				super.setEquipmentType(mappingType);
				initFeatures();
				ConfigManager confmgr = ConfigManager.Default.lookup();
				ConfigTypeManager typemgr = confmgr.getTypeManager("snmp");
				mappingTable = (SnmpMappingTable)typemgr.getContainer(mappingType, true);


				SnmpFactory factory = (SnmpFactory)locator.lookup("SnmpFactory", false);
				if (factory != null) {
					adapter = factory.getAdapter(snmpConfig);
				}

				if (adapter == null) {
					cat.warn("init: SnmpFactory not found in service list");
					Class c = Class.forName("no.dravivio.il.cyberons.CybAdapter");
					adapter = (SnmpAdapter)c.newInstance();
					adapter.setConfig(snmpConfig);
				}

				mbeanContainer = (MBeanContainer)locator.lookup("MBeanContainer", true);

				
				snmpTrapMapper = createTrapMapper(mappingType);

				if (snmpTrapMapper==null) {
					cat.fatal("TrapMapper was not created.");
				}
				else {
					// The root MOID is resolved only once a trap mapper exists, since getRootMoid
					// may fall back to it.
					MOID eqRoot = getRootMoid();
					adapter.setRootMoid(eqRoot);
				}


			}
			catch (Exception ex) {
				cat.error("SNMPResource.init caught " + ex.getClass().getName() + ":" +
				          ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * A trap mapper class named in the config entry is used if it can be instantiated; when none
	 * is named or creation fails, the 'traps' container for the equipment type is used.
	 */
	private TrapMapper createTrapMapper(String mappingType) {
		TrapMapper trapMapper = null;
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager typemgr = confmgr.getTypeManager("traps");
		if (typemgr == null ) {
			cat.fatal("TypeManager was not created.");
		}		
		
		if (snmpConfig.getSnmpConfigEntry().getTrapMapperClass() != null) {
			String trapMapperClass = snmpConfig.getSnmpConfigEntry().getTrapMapperClass();
			try {
				trapMapper = (TrapMapper) Class.forName(trapMapperClass).newInstance();
			} catch (Exception e) {
				cat.fatal("Could not create trap mapper for class:" + trapMapperClass, e);
			}
		}
		
		if (trapMapper == null) {
			trapMapper = (TrapMapper)typemgr.getContainer(mappingType, true);			
		}

		return trapMapper;
	}

	/**
	 * Attributes are transformed under the table's context plus the row class before the mapping
	 * table creates the row through the adapter and returns its MOID.
	 */
	public MOID addRow(MOID tableMoid, AttributeList attributes,
	                   String rowClassname) throws AttributeNotFoundException,
			InvalidAttributeValueException {


		String ctx = tableMoid.getContext();
		attributes = mappingTable.transform(ctx + rowClassname, attributes);

		return mappingTable.addRow(tableMoid, attributes, getAdapter(), rowClassname);
	}


	/**
	 * Builds a placeholder table MOID with null class and object id 'na', prefixed by '<context>'
	 * when a context is given, e.g. 'eth' gives '<eth>na'; the row class comes from beanClassName.
	 * A context containing '<' anywhere is used unchanged.
	 */
	public MOID create(String beanClassName, String context, AttributeList atts) {
		String oid = "na";
		if (context != null) {
			if (context.indexOf('<') == -1) {
				context = "<" + context + ">";
			}
			oid = context + oid;
		}
		MOID tableMoid = new MOID(null, oid, getRID());
		MOID result = addRow(tableMoid, atts, beanClassName);

		return result;
	}

	public void delete(MOID moid) {
		deleteRow(moid, moid.getClassname());
	}


	/**
	 * The row is removed on the device first and only then from the container database, so a
	 * device delete that throws leaves the database entry in place.
	 */
	public void deleteRow(MOID rowMoid, String rowClassname)
			throws InstanceNotFoundException {
		mappingTable.deleteRow(rowMoid, getAdapter(), rowClassname);
		getContainerDB().delete(rowMoid);
	}

	/**
	 * Runs at most once per startup because isStarted is cleared at the start. It stops the IP
	 * access helper, runs superclass shutdown with errors logged, unregisters the trap listener,
	 * shuts down the TrapSync and the adapter, marks shutdown in progress, drops the loaders and
	 * gives back the shared blocker count.
	 */
	@Override
	public void shutdown(boolean removeActiveAlarms) {
		if (!isStarted) {
			return;
		}
		if (ipAccessHelper != null) {
			ipAccessHelper.shutdown();
		}
		isStarted = false;
		try {
			super.shutdown(removeActiveAlarms);
		}
		catch (Throwable e) {
			cat.error("shutdown: caught Exception", e);
		}
		if (cat.isDebugEnabled()) {
			cat.debug("shutdown");
		}
		if (adapter != null) {
			adapter.removeTrapListener(this);
		}
		if (ts != null) {
			ts.shutdown(removeActiveAlarms);
		}
		ts = null;
		adapter.shutdown();
		adapter = null;
		// From here on getAdapter throws ShutdownInProgressException.
		shutdownInProgress = true;


		alarmLoader = null;
		setLoaderManager(null);
		releaseResyncBlocker();
	}

	/**
	 * Counts one started instance off, and stops the shared resync blocker when it was the last.
	 */
	private void releaseResyncBlocker() {
		synchronized (resyncBlockerLock) {
			instancecount--;
			if (instancecount == 0) {
				resyncBlocker.stop();
				resyncBlocker = null;
			}
		}
	}

	/**
	 * Configured loader class names are joined into one space-separated string under the 'loaders'
	 * key, e.g. A and B give ' A B' with a leading space; with none, a LoaderManager without that
	 * map is built. Either way an SnmpDefaultLoader for this resource is the default loader.
	 */
	private void initLoaders(Collection<String> loaderlist) {
		DefaultLoader defaultLoader = new SnmpDefaultLoader(this);

		if ((loaderlist != null) && !loaderlist.isEmpty()) {
			Map<String, String> loaders = new LinkedHashMap<String, String>();
			String list = "";
			Iterator<String> iter = loaderlist.iterator();
			while (iter.hasNext()) {
				String clname = iter.next();
				list = list + " " + clname;
			}
			loaders.put("loaders", list);
			LoaderManager loaderManager = new LoaderManager(loaders, this);
			loaderManager.setDefaultLoader(defaultLoader);
			setLoaderManager(loaderManager);
		}
		else {
			LoaderManager loaderManager = new LoaderManager(this);
			loaderManager.setDefaultLoader(defaultLoader);
			setLoaderManager(loaderManager);
		}
	}


	/**
	 * Null only when no config was given.
	 */
	public String getMainIp() {
		if (snmpConfig != null) {
			return snmpConfig.getIp();
		} else {
			return null;
		}
	}

	/**
	 * A syncer class named in the config is tried first; if none is named or creation fails, a
	 * registered SyncFactory builds one from the trap mapper, adapter IP, this resource, the MBean
	 * container and the alarm loader. Returns null when neither route works.
	 */
	private TrapSync createTrapSync() {
		TrapSync trapSync = null;
		if (snmpConfig.getSnmpConfigEntry().getTrapSyncerClass() != null) {
			String trapSyncerClass = snmpConfig.getSnmpConfigEntry().getTrapSyncerClass();
			try {
				trapSync = (TrapSync) Class.forName(trapSyncerClass).newInstance();
			} catch (Exception e) {
				cat.fatal("Could not create TrapSync class:" + trapSyncerClass, e);
			}
		}
		
		if (trapSync == null) {
			ServiceLocator locator = ServiceLocator.getInstance();
			SyncFactory syncFactory = (SyncFactory)locator.lookup("SyncFactory", false);
			if (syncFactory != null) {
				if (cat.isDebugEnabled())
					cat.debug("syncFactory.getSyncer " + getRID());
				trapSync = syncFactory.getSyncer(getRID(), snmpTrapMapper, adapter.getIp(), this, mbeanContainer, alarmLoader);
			}
		}
		return trapSync;
	}

	/**
	 * The shared blocker count is taken first and given back if setup throws a RuntimeException,
	 * so the count matches the started instances. Trap listener registration and the optional soft
	 * resync happen before isStarted is set. The IP access helper is created reflectively when the
	 * component list marks the equipment multi-interface or says nothing; failure there is only
	 * logged. Superclass startup runs last.
	 */
	@Override
	public void startup() {

		synchronized (resyncBlockerLock) {
			if (instancecount == 0) {
				resyncBlocker = new ThreadBlocker("AlarmResync", 3, getThreadGroup());
			}
			instancecount++;
		}

		try {
			ts = createTrapSync();
			if (ts == null) {
				cat.error("init: SyncFactory not found in service list");
			}
			adapter.addTrapListener(this);

			// Resync on startup stays on unless the profile sets this property to something other
			// than 'true', and it only runs when the adapter is already connected.
			String resyncNow = ApplicationRunner.getCurrentProfile().getProperty("ManagedResource.alarms.resyncOnStartup", "true");
			if (adapter.isConnected()) {
				if ("true".equalsIgnoreCase(resyncNow)) {
					softResync();
				}
			}
			else {
				cat.info("adapter was not connected, resynch not done");
			}
		} catch (RuntimeException e) {
			releaseResyncBlocker();
			throw e;
		}

		isStarted = true;
		
		try {
			ComponentList componentList = ComponentListImpl.getInstance();
			String multi = componentList.getProperty(getEquipmentType(), "multi_interface");
			if (multi == null || multi.equals("yes")) {
				snmpConfig.getIp();
				Constructor constructor = Class.forName("no.dravivio.im.discovery.IPAccessHelperImpl").getConstructor(new Class[] { NetworkElementResource.class });
				ipAccessHelper = (IPAccessHelper)constructor.newInstance(new Object[] { this });
				adapter.addPingReportListener(ipAccessHelper);
				adapter.setAccessHelper(ipAccessHelper);
			}
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {
				cat.error("Failed creating IPAccessHelper for " + getRID() + ": " + e.getClass().getName());
			} else {
				cat.error("Failed creating IPAccessHelper for " + getRID(), e);
			}
		}
		
		super.startup();
	}

	public IPAccessHelper getAccessHelper() {
		return ipAccessHelper;
	}

	/**
	 * Queues the TrapSync soft resync on the shared thread pool so the caller does not wait;
	 * errors are logged on the pool thread. Does nothing without a TrapSync.
	 */
	public void softResync() {

		if (ts != null) {
			AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
			Runnable th = new Runnable() {
				public void run() {
					try {
						ts.softResync();
					}
					catch (Throwable e) {
						cat.error("Caught exeption RID=" + getRID(), e);
					}
				}
			};
			tp.invokeLater(th);
		}
		

	}

	/**
	 * Same scheme as softResync, but the TrapSync performs its hard resync.
	 */
	public void hardResync() {
		if (ts != null) {
			AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
			Runnable th = new Runnable() {
				public void run() {
					try {
						ts.hardResync();
					}
					catch (Throwable e) {
						cat.error("Caught exeption", e);
					}
				}
			};
			tp.invokeLater(th);
		}
	}


	/**
	 * Turns an adapter connection event into an NeMgtNotification sourced at the trap mapper's
	 * root MOID, with a fresh sequence number and the event's internal time, publishes it, then
	 * passes it to the TrapSync if one exists. The source stays null without a trap mapper.
	 */
	public void connectionMgtChange(ConnectionMgtEvent evt) {
		RID rid = getRID();
		MOID source = null;
		if (snmpTrapMapper != null) {
			source = ((SnmpTrapMapper)snmpTrapMapper).getRootMoid(rid);
		}

		long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
		NeMgtNotification notif = new NeMgtNotification(evt.getType(), source, seq, evt.getInternalTime());
		notif.setMeMoid(source);
		notif.setEmsTimeStamp(evt.getInternalTime());
		notif.setRebootRelated(evt.isRebootRelated());
		if (cat.isDebugEnabled()) {
			cat.debug("Sending notif " + notif);
		}
		sendNotification(notif);

		if (ts != null) {
			ts.processNotification(notif);
		}


	}

	/**
	 * Maps a single trap to a notification and passes it to the TrapSync. Unmappable traps are
	 * dropped with a debug log, and exceptions from mapping and processing are logged and not
	 * rethrown to the adapter.
	 */
	public void trapReceived(TrapEvent e) {

		if(e == null){
			cat.error(getRID() + " - trapReceived: received TrapEvent null" );
			return;
		}
		
		try {
			Trap trap = e.getTrap();
			Notification notif = snmpTrapMapper.mapTrap(trap, getRID());

			if(notif != null){
				if (ts == null) {
					cat.error(getRID() + " - No TrapSync - trap dropped!");
				} else {
					ts.processNotification(notif);
				}
			}
			else {
				if (cat.isDebugEnabled()) {
					cat.debug(getRID() + " - trapReceived:could not map trap:" + trap);
				}
			}
		} catch (Exception ex) {
			cat.error(getRID() + " - trapReceived Exception:", ex);
		}
	}
	
	/**
	 * Batch form: each trap is mapped on its own, so an exception skips only that trap, and the
	 * collected notifications reach the TrapSync in one call. A device-reached trap first runs a
	 * trap synchronization inline, then is mapped like any other.
	 */
	public void trapsReceived(List trapPack) {	
		List outbox = new ArrayList();
		Iterator i = trapPack.iterator();
		while(i.hasNext()) {
			TrapEvent e = (TrapEvent)i.next();
			try{
				Trap trap=e.getTrap();
				
				// specific trap type -9998 triggers a trap synchronization
				if (trap.getSpecificTrapType()==SnmpConstants.DEVICE_REACHED) {
					TrapSynchronizer syncher = new BaseTrapSynchronizer(alarmLoader);
					syncher.synchronizeTraps(getAdapter(), getRID(), mbeanContainer);
				}
			
				Notification notif = snmpTrapMapper.mapTrap(trap, getRID());
				
				if(notif != null){
					outbox.add(notif);
				}else{
					if (cat.isDebugEnabled()) {
						cat.debug("trapReceived:could not map trap:"+trap);
					}
				}
			} catch (Exception ex) {
				cat.error("trapReceived Exception:",ex);
			}
		}

		if(outbox.size() > 0){
			if (ts != null) {
				ts.processNotifications(outbox);
			} else {
				cat.error("No TrapSync - trap dropped!");
			}
		}
	}

	/**
	 * Reads the adapter field, so it must run after setConfig; the created loader is tagged with
	 * the equipment type.
	 */
	private void setAlarmLoaderClass(String alarmLoaderClass) {
		alarmLoader = AlarmStatusLoaderFactory.createLoader(alarmLoaderClass, adapter, getRID());
		if (alarmLoader == null) {
			cat.error("Unable to create AlarmStatusLoader. " + alarmLoaderClass);
		} else {
			alarmLoader.setEqId(getEquipmentType());
		}
	}

	private void setSynchLoaderClasses(Collection<String> loaderList) {
		initLoaders(loaderList);
	}

	public void setIdFunction(IdentificationFunction idFunct) {
		this.idFunct = idFunct;
	}

	/**
	 * Null without an identification function; otherwise computed through the adapter on every
	 * call.
	 */
	public String getSerialNumber() {
		String ser = null;
		if (idFunct != null) {
			SnmpAdapter _adapter = getAdapter();
			ser = idFunct.getIdentificationString(_adapter);
		}
		return ser;
	}


	/**
	 * The IP alias calls go straight to the adapter field, so they need the adapter from setConfig
	 * and skip the shutdown check in getAdapter.
	 */
	public void addIpAlias(String ip) {
		adapter.addIpAlias(ip);
	}

	public void removeIpAlias(String ip) {
		adapter.removeIpAlias(ip);
	}

	public Set getIpAliases() {
		return adapter.getIpAliases();
	}

	public void setIpAliases(Set ipAliases) {
		adapter.setIpAliases(ipAliases);
	}

	/**
	 * True when the attribute has any mapping, except OID mappings whose value ends with 'Entry'
	 * or starts with 'NA.'.
	 */
	private boolean hasStrategyMapping(MOID moid, String attribute) {
		ValueOrOid valOid = mappingTable.getValueOrOid(moid, attribute, false, adapter);
		if (valOid != null && valOid.getType() == ValueOrOid.OID) {
			String oid = (String)valOid.getValue();

			if (oid.endsWith("Entry") || oid.startsWith("NA.")) {
				return false;
			}
		}
		return valOid != null;
	}

	/**
	 * Keeps the requested order and drops attributes without a usable mapping.
	 */
	public String[] getMappedAttributes(MOID moid, String[] attributes) {
		List resAtts = new ArrayList(attributes.length);
		for (int i = 0; i < attributes.length; i++) {
			if (hasStrategyMapping(moid, attributes[i])) {
				resAtts.add(attributes[i]);
			}
		}

		return (String[])resAtts.toArray(new String[resAtts.size()]);
	}

	/**
	 * Runs operations in list order until the list ends or the batch is cancelled. A failure is
	 * stored on its operation, wrapped in RemoteException unless it already is a SystemException;
	 * in operation mode 1 it is also thrown, ending the batch. A GET with no attributes, or whose
	 * read throws RemoteException, yields an empty AttributeList instead of an error.
	 */
	public void executeBatch(Batch batch) {
		List batchList = batch.getBatchList();
		Iterator iter = batchList.iterator();
		while (iter.hasNext() && !batch.isCancelled()) {
			BatchOp op = (BatchOp)iter.next();

			MOID moid = null;
			Object result = null;

			try {
				// operation types: 1 create, 2 delete, 3 set, 4 invoke, 5 get
				switch (op.getType()) {
					case BatchOp.CREATE:

						BatchCreate createOp = (BatchCreate)op;
						moid = createOp.getMoid();
						AttributeList params = createOp.getAttributeList();
						// The MOID's object id is passed as the create context.
						result = create(moid.getClassname(), moid.getObjectId().toString(), params);
						op.setResult(result);
						break;

					case BatchOp.DELETE:
						BatchDelete deleteOp = (BatchDelete)op;
						moid = deleteOp.getMoid();
						delete(moid);
						op.setResult(null);
						break;

					case BatchOp.SET:

						BatchSet setOp = (BatchSet)op;
						MoAttributeList attributes = setOp.getAttributes();
						moid = attributes.getMOID();
						params = attributes.getAttributeList();
						setAttributes(moid, params);
						op.setResult(null);
						break;

					case BatchOp.GET:

						BatchGet getOp = (BatchGet)op;
						String[] attrs = getOp.getAttributes();
						moid = getOp.getMoid();
						if (attrs.length > 0) {
							try {
								params = getAttributes(moid, attrs);
							} catch (RemoteException re) {
								if (cat.isDebugEnabled())
									cat.debug("executeBatch(BatchOp.GET) failed. Verify config for " + moid);
								params = new AttributeList();
							}
							op.setResult(params);
						} else {
							op.setResult(new AttributeList());
						}
						break;

					case BatchOp.INVOKE:
						throw new ApplicationException("Invoke not supported for SNMP");

					default:
						throw new RuntimeException("Batch operation not recognized");
				}

			} catch (Exception e) {

				SystemException e1 = null;
				if (!(e instanceof SystemException)) {
					e1 = new RemoteException(op.getTypeString() + " operation failed", e);
				} else {
					e1 = (SystemException)e;
				}

				op.setException(e1);

				// operation mode 1: stop on the first error
				if (batch.getOperationMode() == 1) throw e1;

			}
		}

	}

	/**
	 * Probes the row by reading the OID of the index entry whose row index is 1; a RemoteException
	 * from that read means absent. If that index resolves to a constant the row counts as present
	 * without a device read, and a mapping without such an entry gives false.
	 */
	public boolean exists(MOID moid) {
		SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(moid.getContext() + moid.getClassname());
		Collection<MappingEntry> attEntries = beanMapping.getAttEntries();

		boolean result = false;
		try {
			Iterator<MappingEntry>  iter = attEntries.iterator();
			while (iter.hasNext()) {
				MappingEntry entry = iter.next();

				if (entry instanceof IndexEntry) {
					IndexEntry ie = (IndexEntry) entry;
					int idxPos = ie.getRowIndex();
					if (idxPos == 1) {
						SnmpAdapter adapter = getAdapter();
						ValueOrOid valueOrOid = ie.getValueOrOid(moid, ie.getAttribute(), false, adapter);
						if (valueOrOid.getType() == ValueOrOid.OID) {
							adapter.getAttribute((String)valueOrOid.getValue(), null);
						}
						result = true;
						break;
					}
				}
			}

		} catch (RemoteException re) {
		}

		return result;
	}

	/**
	 * Looks the mapping up by classname alone, without the context used elsewhere, and falls back
	 * to 0 when none is found.
	 */
	public long getDelayAfterSet(MOID moid) {
		String beanClassname = moid.getClassname();
		SnmpBeanMapping beanMapping = mappingTable.getBeanMapping(beanClassname);
		long delay;
		if (beanMapping != null){
			delay = beanMapping.getDelayAfterSet();
		} else {
			delay = 0;
		}

		return delay;
	}

	public String getProtocol() {
		return "SNMP";
	}
}
