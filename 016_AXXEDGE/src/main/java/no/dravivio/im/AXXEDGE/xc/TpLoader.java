/*
 * Lists the TP rows of one SDH layer type that have a nonzero availability by walking an SNMP
 * table of source and sink cross-connect usage, and can cache the result per filter. createLoader
 * picks the type's table and counter OIDs. queryFree then either serves a cached list or returns a
 * FreeTpIterator, which reads rows slot by slot, skips WAN ports and builds one attribute list per
 * available row. When caching is on, CounterFactory reads change counters into a NumberArrayStamp
 * before the walk, and the iterator stores its rows only if the counters are unchanged afterwards.
 * The loader keeps the last WAN index tables between calls.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.StringUtil;
import no.dravivio.common.cache.CacheEntry;
import no.dravivio.common.cache.CacheMap;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.cache.ValidityStampFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class TpLoader implements XcConstants {
	static Category cat = Category.getInstance("im.AXXEDGE.xc.TpLoader");

	// default values initialized in constructor
	private String tableOid;
	/**
	 * Usage columns read for each row: index 0 is source usage and index 1 is sink usage, which is
	 * the order getAvailability reads them in.
	 */
	private String columnOids[];
	private int layer;
	private int tptype;
	private String oidPrefix;
	private String tpClname;
	private String slotLayerChangeCountOid;
	private String slotPortLayerChangeCountOid;
	protected String slotXcChangeCountOid;
	protected String slotPortXcChangeCountOid;
	
	/**
	 * Set only for tptype 0, 2, 4 and 7, and stays null for the other types.
	 */
	protected String ctpCountOid;
	
	/**
	 * Rows requested per getNext call when hasNext looks ahead.
	 */
	private static int STEP=1;
	/**
	 * Index tables from the previous queryFree call, passed back to the adapter on the next fetch;
	 * kept per loader instance across calls.
	 */
	private SnmpTable prevWanPortIndices;
	private SnmpTable prevWanxPortIndices;

	// static values
	protected static String sdhPrefix = "axxEdgeSdhLayer";

	protected String wanPortTable    = "axxEdgeWanPortEntry";

	protected String wanxPortTable    = "axxEdgeWanXPortEntry";

	protected String wanPortIfIndex = "axxEdgeWanPortIfIndex";

	/**
	 * Null while caching is off; FreeTpIterator reads it from the outer instance when it commits
	 * results.
	 */
	protected transient CacheMap cache = null;

	/* protected to force the use of the static factory method */
	protected TpLoader() {
	}

	/**
	 * Derives every OID from prefix and type. For createLoader(4) the table is
	 * axxEdgeSdhLayerTu12Entry and the usage columns are axxEdgeSdhLayerTu12PortSourceXcUsage and
	 * axxEdgeSdhLayerTu12PortSinkXcUsage. layer indexes layerString, so it must lie within that
	 * array.
	 */
	protected TpLoader(String prefix, String type, int layer, int tptype) {
		String sourceUsageOid = prefix + type + "PortSourceXcUsage";
		String sinkUsageOid = prefix + type + "PortSinkXcUsage";

		this.tableOid = prefix + type + "Entry";
		this.columnOids = new String[] { sourceUsageOid, sinkUsageOid };
		this.oidPrefix = StringUtil.decapitalize(type) + ":";
		this.layer = layer;
		this.tptype = tptype;
		this.tpClname = TpUtil.getTpClassname(tptype);
		
		switch(tptype) {
		// AU4, TU3, TU12, AU44c
		case 0:
		case 2:
		case 4:
		// Case 7 falls through to default, which only breaks, so ctpCountOid is set for exactly
		// these four types.
		case 7:		
			this.ctpCountOid = prefix + type + "CtpTotal";
		default:
			// no ctp oid
			break;
		}
		
		// The slot-level layer counter depends only on the prefix and the port-level one on the
		// type; the port-level cross-connect counter appends the layer string to the shared name.
		this.slotLayerChangeCountOid = prefix + "ChangeCount";
		this.slotPortLayerChangeCountOid = prefix + type + "ChangeCount";
		this.slotXcChangeCountOid = "axxEdgeSdhXcChangeCount";
		String layerType = layerString[layer]; 
		this.slotPortXcChangeCountOid = "axxEdgeSdhXcChangeCount" + layerType;
	}

	/**
	 * If set to true, the free TPs returned by queryFree are cached.
	 */
	public void useCache(boolean use) {
		if (use) {
			// A new map drops every earlier entry. Its stamps come from CounterFactory, which
			// needs an adapter before it is used.
			this.cache = new CacheMap(new CounterFactory());
		} else {
			this.cache = null;
		}
	}

	public CacheMap getCache() {
		return this.cache;
	}

	/**
	 * Maps tptype to a type name and layer: 0/1 to Au4/Vc4 on layer 3, 2/3 to Tu3/Vc3 on 2, 4/5 to
	 * Tu12/Vc12 on 1, and 7/8 to Au44c/Vc44c on 4; 6 and any other value throw.
	 */
	public static TpLoader createLoader(int tptype) {
		TpLoader result;
		switch (tptype) {
		case 0:
			result = new TpLoader(sdhPrefix, "Au4", 3, tptype);
			break;
		case 1:
			result = new TpLoader(sdhPrefix, "Vc4", 3, tptype);
			break;
		case 2:
			result = new TpLoader(sdhPrefix, "Tu3", 2, tptype);
			break;
		case 3:
			result = new TpLoader(sdhPrefix, "Vc3", 2, tptype);
			break;
		case 4:
			result = new TpLoader(sdhPrefix, "Tu12", 1, tptype);
			break;
		case 5:
			result = new TpLoader(sdhPrefix, "Vc12", 1, tptype);
			break;
		case 7:
			result = new TpLoader(sdhPrefix, "Au44c", 4, tptype);
			break;
		case 8:
			result = new TpLoader(sdhPrefix, "Vc44c", 4, tptype);
			break;
		default:
			throw new IllegalArgumentException("Unkonwn tp type " + tptype);
		}
		return result;
	}
	
	/**
	 * A port counts as a WAN channel when the adapter returns any value for the WAN ifIndex column
	 * at slot.port; for example, slot 2 port 5 reads axxEdgeWanPortIfIndex.2.5.
	 */
	public boolean isWanChannel(MBeanContext context, SPCBKLM spcbklm){
		boolean result = false;
		String idx = "." + spcbklm.getSlot() + "." + spcbklm.getPort();
		String oid = this.wanPortIfIndex + idx;
		
		SnmpResource res = (SnmpResource)context.getResource();
		SnmpAdapter adapter = res.getAdapter();
		Object value = adapter.getAttribute(oid, true, null);
		result = (value != null);
		return result;
	}

	/**
	 * Get the free tps on the specified slot. first fetch the index table to get the indexes, then fetch the usage
	 * info for the index set.
	 */
	public AxxIterator queryFree(MBeanContext context, String filter, final ValidityStamp slotStamp) {

		ManagedResource mr = context.getResource();
		RID rid = mr.getRID();
		SnmpResource sr = (SnmpResource) mr;
		SnmpAdapter adapter = sr.getAdapter();

		AxxIterator result = null;
		CacheEntry entryToUpdate = null;

		// The cache is used only with a filter, because entries are keyed by it. The factory gets
		// this call's adapter first because creating a stamp reads counters through it.
		if (this.cache != null && filter != null) {
			((CounterFactory) this.cache.getStampFactory()).setAdapter(adapter);
            Collection cached=null;
			// A stamp passed in by the caller is tried first; on a miss, the current counters are
			// read from the device and used as the key stamp.
			if(slotStamp != null)            
				cached = (Collection) this.cache.get(filter, slotStamp, false);
            if(cached == null) {
                ValidityStamp stamp = this.cache.getCurrentStamp(filter);
                if(stamp != null) cached = (Collection) this.cache.get(filter,stamp);
                // On a miss with a valid stamp, a CTP count of 0 caches an empty list at once;
                // otherwise an empty entry tied to the pre-walk stamp is handed to the iterator to
                // fill. A null stamp does neither, so the walk runs uncached.
                if(cached == null && stamp != null) {
                    long ctpCount = ((NumberArrayStamp)stamp).getCtpCount();
                    // no CTPs: cache an empty result directly
                    if(ctpCount != -1L && ctpCount == 0) {
                        cached = Collections.EMPTY_LIST;
                        this.cache.put(filter,new CacheEntry(stamp,cached));
                    }   
                    else entryToUpdate = new CacheEntry(stamp, new ArrayList());
                } 
            }
			
			if (cached != null) {
				result = new AxxIteratorWrapper(cached);
			}
		}

		if (result == null) {
	        Set wanSet = null;

	        // Only types 1, 3 and 5 get a WAN port set; for the other types wanSet stays null and
	        // no row is skipped.
	        switch(this.tptype) {
	        // VC4, VC3, VC12
	        case 1: 
	        case 3:
	        case 5: 
	        	SnmpTable wanPortIndices;
	        	if(this.prevWanPortIndices==null) wanPortIndices = adapter.getIndexTable(this.wanPortTable,null);
	        	else wanPortIndices = adapter.getIndexTable(this.wanPortTable, this.prevWanPortIndices, null);
	
	        	int rowCount = wanPortIndices.getRowCount();
	        	wanSet = new HashSet();
	            for(int i=0; i<rowCount; i++) 
	            {
	            	// The index string in column 0 is what getNext compares with the slot.port
	            	// part of each TP index.
	            	String idx = (String)wanPortIndices.getRow(i).get(0);
	            	wanSet.add(idx);
	            }
	            this.prevWanPortIndices = wanPortIndices;

	        	// WANX port indices go into the same set only when the resource reports either
	        	// feature key.
	        	if(mr.getFeatures(true).containsKey("axx155a_2_0") || mr.getFeatures(true).containsKey("axxedge_2_0"))
	        	{
	        		SnmpTable wanxPortIndices;
	        		if(this.prevWanxPortIndices==null) wanxPortIndices = adapter.getIndexTable(this.wanxPortTable,null);
	        		else wanxPortIndices = adapter.getIndexTable(this.wanxPortTable, this.prevWanxPortIndices, null);
	
	        		int rowxCount = wanxPortIndices.getRowCount();
            		for(int i=0; i<rowxCount; i++) 
            		{
            			String idx = (String)wanxPortIndices.getRow(i).get(0);
            			wanSet.add(idx);
            		}
	        		this.prevWanxPortIndices = wanxPortIndices;
	        	}
	        	break;
	        }

			result = new FreeTpIterator(adapter, filter, rid, wanSet, entryToUpdate);
		}
		return result;
	}

	/**
	 * Walks the usage table in batches and buffers one attribute list per available row. Without a
	 * filter it starts at slot 1 and steps through slots up to 4; with a filter it reads only that
	 * filter's rows. While entryToUpdate is set, every buffered row is also added to it for the
	 * cache.
	 */
	class FreeTpIterator extends AbstractAxxIterator {
		private SnmpTableIterator snmpIter;
		private transient Collection buffer = new ArrayList();
		private CacheEntry entryToUpdate;
		private RID rid;
		private Set wanSet;
		private String filter;
		private SnmpAdapter adapter;
		private int currentSlot = 1;
		
		public FreeTpIterator(SnmpAdapter adapter, String filter, RID rid, Set wanSet, CacheEntry entryToUpdate) {
			this.filter = filter;
			this.adapter = adapter;
			this.snmpIter = createIterator();
			this.rid = rid;
			this.wanSet = wanSet;
			this.entryToUpdate = entryToUpdate;
		}
		
		private SnmpTableIterator createIterator() {
			String tmpFilter = filter;
			// Without a filter, the current slot number serves as the filter, "1" on first use.
			if (tmpFilter == null) tmpFilter = String.valueOf(this.currentSlot);
			SnmpTableIterator iter  = this.adapter.getSnmpTableIterator(tableOid, columnOids, tmpFilter, null);
			return iter;
		}
		
		/**
		 * Asks getNext for n minus the rows already buffered, so rows fetched ahead by hasNext
		 * count toward n. Returns null when nothing is buffered. Rows go into the pending cache
		 * entry before the buffer is cleared, and the entry is committed once getNext reports -1.
		 */
		public Object[] next_n(int n) {
			int size = buffer.size();
			int n2 = n - size;
			
			int next = getNext(n2);

			AttributeList result[]=null;
			if (!buffer.isEmpty()) {
				result =(AttributeList[]) this.buffer.toArray(new AttributeList[this.buffer.size()]);
			}
			
			if(this.entryToUpdate != null) {				
				((Collection)entryToUpdate.getItem()).addAll(buffer);
				
				if(next == -1) { 
					updateCache();
					this.entryToUpdate = null;									
				}
			}
						
			buffer.clear();
			return result;
		}

		/**
		 * Pulls one row at a time and repeats while a call adds 0 rows (rows that are not
		 * available, or a slot switch), until a row is buffered or -1 ends the walk. A false
		 * result commits the pending cache entry.
		 */
		public boolean hasNext() {
			boolean result = false;
			if (buffer.size() > 0) {
				result = true;
			} else {
				int free = getNext(STEP);
				while (free != -1 && free == 0) {
					free = getNext(STEP);
				}
				result = free != -1;
			}
			
			if(!result) {
				updateCache();				
			}
			
			return result;
		}

		/**
		 * The stamp is read again after the walk, so rows gathered while counters changed are
		 * dropped. entryToUpdate is cleared in every case, so the commit runs at most once.
		 */
		private void updateCache() {
			if(this.entryToUpdate != null) {
				ValidityStamp currentStamp = cache.getCurrentStamp(this.filter);
				if (currentStamp != null) {
					if (entryToUpdate.getStamp().equals(currentStamp)) // only store if the counters are unchanged
						cache.put(this.filter, entryToUpdate);
				} else
					cat.warn("Failed to fetch change counter from equipment");
				entryToUpdate = null;
			}			
		}
		
		/**
		 * Returns -1 when no iterator remains. Otherwise it returns how many rows were added to
		 * buffer, which may be 0.
		 */
		private int getNext(int n) {
			int result = -1;
			
			if (snmpIter != null && snmpIter.hasNext()) {
				result = 0;
				// next_n_table returns up to n rows together with a parallel index table, so row
				// j's index is read from idxTable at row j.
				SnmpTable table = snmpIter.next_n_table(n);
				SnmpTable idxTable = table.getIndexTable();
				int rowcount = table.getRowCount();
				for (int j = 0; j < rowcount; j++) {
					List row = table.getRow(j);
					String idx = (String) idxTable.getValueAt(j, 0); // 1.4.3
					// For the index 1.4.3, slotDot is 1, slot is 1, portDot is 3, spIdx is 1.4,
					// port is 4, and 3 goes to CBKLM. Indexes are expected to have at least two
					// dots; with fewer, substring throws.
					int slotDot = idx.indexOf('.');
					String slotStr = idx.substring(0, slotDot);
					int slot = Integer.parseInt(slotStr);
					int portDot = idx.indexOf('.', slotDot + 1);
					String spIdx = idx.substring(0, portDot);
		            // A WAN slot.port ends this batch and the current iterator. The rest of the
		            // slot is skipped, and the walk moves to the next slot, or stops when a filter
		            // is set or slot 4 is reached. Rows already buffered in the batch stay in the
		            // returned count.
		            if(this.wanSet != null && this.wanSet.contains(spIdx))
		            {
		            	snmpIter.close();
		            	// move on to next slot
		            	if(this.filter != null || currentSlot >= 4) snmpIter=null;
		            	else {
		            		currentSlot++;
		            		snmpIter = createIterator();
		            	}
		            	return result;
		            }
		            
					// Only rows with a free direction are buffered; Id and AMOID hold the same
					// MOID, built from oidPrefix plus the full index.
					int avail = getAvailability(row);
					if (avail > 0) {
						AttributeList list = new AttributeList();
						
						String oid = oidPrefix + idx;
						MOID tpMoid = new MOID(tpClname, oid, rid);
						list.add("Id", tpMoid);
						// both the same
						list.add("AMOID", tpMoid);
						String portStr = idx.substring(slotDot + 1, portDot);
						int port = Integer.parseInt(portStr);
						CBKLM cbklm = new CBKLM(idx.substring(portDot + 1));
						SPCBKLM spcbklm = new SPCBKLM(slot, port, cbklm);
						list.add("A", spcbklm);
						AxxEnum availEnum = new AxxEnum(avail, "TpAvailability");
						list.add("Availability", availEnum);
						AxxEnum layerEnum = new AxxEnum(layer, "LayerRate");
						list.add("Layer", layerEnum);
						buffer.add(list);
						result ++;
					}
				}
				return result;
			} else if (this.filter == null && currentSlot < 4) {
				snmpIter.close();
				currentSlot++;
				snmpIter = createIterator();
				result = 0;
			}

			return result;
		}

		/**
		 * Adds 1 when source usage is 1 and 2 when sink usage is 1, giving 0 to 3. For example,
		 * source 1 with sink 2 gives 1, and both at 1 give 3.
		 */
		private int getAvailability(List row) {
			int result = 0;
			Integer srcU = (Integer) row.get(0);
			Integer snkU = (Integer) row.get(1);

			if (!srcU.equals(snkU)) {
			}

			if (srcU.intValue() == 1) {
				result ++;
			}
			if (snkU.intValue() == 1) {
				result += 2;
			}
			return result;
		}

		public int size() {
			// The row count is not known before the walk.
			return UNKNOWN_SIZE;
		}

		public void close() {
			if (snmpIter != null)
				snmpIter.close();
		}
	}

	/**
	 * Reads every given OID in one request but uses only the first two, looked up under the keys
	 * StringUtil.substring(oid, '.', 1) gives. Returns {layer, xc}, or null with a warning when
	 * either is missing. The list needs at least two entries.
	 */
	public static long[] getCounters(SnmpAdapter adapter, List counterOids) {
		long[] counters = null;
		Map atts = adapter.getAttributes(counterOids, false, null);
		String oidLayer = (String) counterOids.get(0);
		String oidXc = (String) counterOids.get(1);
		oidLayer = StringUtil.substring(oidLayer, '.', 1);
		oidXc = StringUtil.substring(oidXc, '.', 1);
		Number layerN = (Number) atts.get(oidLayer);
		Number xcN = (Number) atts.get(oidXc);
		if (layerN != null && xcN != null) {
			long layerC = layerN.longValue();
			long xcC = xcN.longValue();
			counters = new long[] { layerC, xcC };
		} else {
			cat.warn("Failed reading counters " + oidLayer + " and " + oidXc);
		}
		return counters;
	}

	/**
	 * Builds validity stamps for a filter key from the device's change counters; setAdapter or
	 * setContext must run before createStamp.
	 */
	class CounterFactory implements ValidityStampFactory {
		private SnmpAdapter adapter;
		private final String stampLabel = "TP(" + no.dravivio.im.common.xc.XcConstants.layerString[layer] + ")";

		void setAdapter(SnmpAdapter adapter) {
			this.adapter = adapter;
		}

		public void setContext(MBeanContext context) {
			SnmpResource res = (SnmpResource) context.getResource();
			setAdapter(res.getAdapter());
		}

		public ValidityStamp createStamp(Object key) {
			String filter = (String) key;
			ValidityStamp result = null;
			List counterOids = new ArrayList();
			// A filter with a dot is taken as slot.port: slot counters are indexed by
			// StringUtil.substring(filter, '.', 1) and port counters by the whole filter. A filter
			// without a dot reads only the two slot counters.
			if (filter.indexOf('.') != -1) {
				String slotFilter = StringUtil.substring(filter, '.', 1);
				counterOids.add(slotLayerChangeCountOid + "." + slotFilter);
				counterOids.add(slotXcChangeCountOid + "." + slotFilter);
				counterOids.add(slotPortLayerChangeCountOid + "." + filter);
				counterOids.add(slotPortXcChangeCountOid + "." + filter);
			} else {
				counterOids.add(slotLayerChangeCountOid + "." + filter);
				counterOids.add(slotXcChangeCountOid + "." + filter);
			}

			Map atts = adapter.getAttributes(counterOids, false, null);			

			// Results are looked up by the bare column names. Missing slot counters give a null
			// stamp; missing port counters give a stamp without the slot-port part.
			Number layerSlotN = (Number) atts.get(slotLayerChangeCountOid);
			Number xcSlotN = (Number) atts.get(slotXcChangeCountOid);
			
			if (layerSlotN != null && xcSlotN != null) {
				Number layerSlotPortN = (Number) atts.get(slotPortLayerChangeCountOid);
				Number xcSlotPortN = (Number) atts.get(slotPortXcChangeCountOid);

				Number part1[] = { layerSlotN, xcSlotN };

				Number part2[] = null;
				// May be null; getCtpCount then reports -1.
				Number ctpCount = (Number)atts.get(ctpCountOid);
		
				if (layerSlotPortN != null && xcSlotPortN != null) {
					part2 = new Number[] { layerSlotPortN, xcSlotPortN };
				}
				result = new NumberArrayStamp(part1, part2, ctpCount, stampLabel);
			} else {
				cat.warn("Failed reading oids layer=" + counterOids.get(0) + ", xc=" + counterOids.get(1));
			}
			return result;
		}
	}

	/**
	 * Holds counter values taken from the device; updateCache compares two of these with equals to
	 * decide whether rows may be stored.
	 */
	static class NumberArrayStamp implements ValidityStamp {
		private final Number slot[];
		private final Number slotport[];
		private final Number ctpCount;
		private final String name;

		public NumberArrayStamp(Number[] slot, Number[] slotport, Number ctpCount, String name) {
			this.slot = slot;
			this.slotport = slotport;
			this.ctpCount = ctpCount;
			this.name = name;
		}

		public long getCtpCount() {
			return this.ctpCount==null?-1:this.ctpCount.longValue();
		}
		
		public boolean hasCtpCount() {
			return this.ctpCount!=null;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equal when the slot counters match; if they differ, the slot-port counters decide,
			// as long as both stamps have them. The CTP count and the name play no part. Comparing
			// with anything other than a NumberArrayStamp throws ClassCastException.
			Number otherSlot[] = ((NumberArrayStamp) o).slot;
			Number otherSlotPort[] = ((NumberArrayStamp) o).slotport;
			boolean result = Arrays.equals(this.slot, otherSlot);
			if (!result) {
				if (this.slotport != null && otherSlotPort != null) {
					result = Arrays.equals(this.slotport, otherSlotPort);
				}
			}
			return result;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("NumberArrayStamp[");
			sb.append(this.name);
			sb.append(",slot=").append(toString(this.slot));
			sb.append(",slotport=").append(toString(this.slotport));
			sb.append(",ctpCount=").append(this.ctpCount);			
			sb.append("]");
			return sb.toString();
		}

		/**
		 * Joins the values with commas, so {3, 7} gives 3,7, and null gives an empty string.
		 */
		private static String toString(Number array[]) {
			StringBuffer sb = new StringBuffer();
			if (array != null) {
				int i = 0;
				while (i < array.length) {
					sb.append(array[i]);
					i++;
					if (i < array.length)
						sb.append(",");
				}
			}
			return sb.toString();
		}
	}

}
