package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * Defines how to create RMON-rows in the Ethernet-module. The first free
 * index-value is looked for, before the row is created.
 *
 * Creations of RMON-events, alarms and history are implemented.
 */
public class RMONRowCreateStrategy extends RowCreateAndGoStrategy {

	private static Category cat = Category.getInstance("im.AXXEDGE.ethernet.RMONRowCreateStrategy");

	private HashMap tableMap = new HashMap();
	private HashMap columnMap;
	private HashMap attributeMap;
	private HashMap statusAttr;

	/**
	 * The four maps are keyed by bean class name and must hold the same keys; init checks only
	 * tableMap and columnMap.
	 */
	public RMONRowCreateStrategy() {
		tableMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONEventTable", "eventTable");
		tableMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONAlarm", "alarmTable");
		tableMap.put("no.dravivio.im.AXXEDGE.ethernet.HistoryControl", "historyControlTable");

		columnMap = new HashMap();
		columnMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONEventTable", "eventIndex");
		columnMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONAlarm", "alarmIndex");
		columnMap.put("no.dravivio.im.AXXEDGE.ethernet.HistoryControl", "historyControlIndex");

		attributeMap = new HashMap();
		attributeMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONEventTable", "Index");
		attributeMap.put("no.dravivio.im.AXXEDGE.ethernet.RMONAlarm", "Index");
		attributeMap.put("no.dravivio.im.AXXEDGE.ethernet.HistoryControl", "Index");

		statusAttr = new HashMap();
		statusAttr.put("no.dravivio.im.AXXEDGE.ethernet.RMONEventTable", "eventStatus");
		statusAttr.put("no.dravivio.im.AXXEDGE.ethernet.RMONAlarm", "alarmStatus");
		statusAttr.put("no.dravivio.im.AXXEDGE.ethernet.HistoryControl", "historyControlStatus");
	}

	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		AttributeList attributes = (AttributeList) params[1];
		String key = opEntry.getBeanMapping().getBeanClassname();
		String tableOid = (String) tableMap.get(key);
		String columnOid = (String) columnMap.get(key);

		// Unregistered beans are rejected before any SNMP request is sent.
		if ( tableOid == null || columnOid == null) {
			throw new OperationException("The Bean " + key + " is not supported by RMONRowCreateStrategy");
		} else {
			//Ok this is one of the RMON-classes registered. Find first free index
			Integer indexVal = findFirstFreeIndex(adapter, tableOid, columnOid);
			attributes.add(new Attribute((String) attributeMap.get(key), indexVal));
		}
	}

	protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, 
			RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
		String key = entry.getBeanMapping().getBeanClassname();
		MOID result = null;
		if (cat.isDebugEnabled()) cat.debug("values to adapter: " + varbinds);
		// Creation takes two requests: first the columns, then the status column set to 1. A null
		// result from either one aborts with an exception.
		Map adapterResult = adapter.setAttributes((HashMap) varbinds, this);
		if (cat.isDebugEnabled()) cat.debug("adapter result: " + adapterResult);
		if (adapterResult != null) {
			//Success. Set status
			varbinds.clear();
			String sAttr = (String) statusAttr.get(key);
			if (sAttr == null) {
				throw new OperationException("The RMON class " + key + " is missing configuaion for status attribute");
			}      
			varbinds.put(sAttr+oidAppend, toAdapterVal(new Integer(1)));          
			adapterResult = adapter.setAttributes((HashMap) varbinds, this);
			if (adapterResult != null) {          
				//Success. Set result. Have to find the table entry OID for the new row
				MappingEntry containingAtt = entry.getBeanMapping().getContainingAttribute();
				String tableOid = "";
				// For any other entry type, tableOid stays empty and the row id becomes ":" plus
				// the index.
				if (containingAtt instanceof ComplexTableEntry) {
					tableOid = ((ComplexTableEntry) containingAtt).getSnmpOid();
				} else {
					cat.error("Could not find table entry oid after row added! Use getRows() on table mbean");
					cat.error("Entry was of type " + containingAtt.getClass().getName() + "!!!!");
				}
				// substring(1) drops the leading separator of oidAppend, e.g. ".3" gives tableOid
				// + ":3".
				String rowid = tableOid + ":" + oidAppend.substring(1);
				result = new MOID(entry.getBeanMapping().getBeanClassname(), rowid, tableMoid.getResourceId());
				return result;
			} else {
				throw new OperationException("Row creation failed. Check parameters and config");
			}
		} else {
			throw new OperationException("Row creation failed. Check parameters and config");
		}  
	}

	/**
	 * Returns the lowest positive index not in use, e.g. {1,2,4} gives 3, {1,2,3} gives 4 and
	 * {2,3} gives 1. An empty table gives 1; a failed lookup throws OperationException.
	 */
	private Integer findFirstFreeIndex(SnmpAdapter adapter, String table, String col) {
		//Need to build a sorted list of the indices that already exists
		//and find the first free value in this list
		TreeSet sorted = new TreeSet();

		try {
			String[] columns = {col};
			SnmpTable indexTable = adapter.getTable(table, columns, -1, null);
			if (indexTable.getRowCount() > 0) {
				//Have a table. Need to grab the indices
				for (int i = 0; i < indexTable.getRowCount(); i++) {
					int indexVal = resolveValue(indexTable.getValueAt(i, 0));
					sorted.add(new Integer(indexVal));
				}
				int freeIndex = 1;
				boolean found = false;
				Iterator iter = sorted.iterator();
				while (iter.hasNext() && !found) {
					Integer nextVal = (Integer) iter.next();
					if (nextVal.intValue() != freeIndex) {
						//As soon as one is different from the next value in the range 1..n
						//we assume the next to be free
						found = true;
					} else {
						freeIndex++;
					}
				}
				return new Integer(freeIndex);
			} 
		} catch (Exception ex) {
			cat.error("init caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
			throw new OperationException("Could not find a free index in " + table + ": " + ex.getMessage());
		}
		//No indices were found
		return new Integer(1);
	}

	private int resolveValue(Object obj) {
		// A string that is not a number throws, and findFirstFreeIndex reports that as an OperationException.
		// Values of other types are logged and counted as 1.
		int retval=1;
		if (obj instanceof String) {
			retval = Integer.parseInt((String) obj);
		} else if (obj instanceof Integer) {
			retval = ((Integer) obj).intValue();
		} else {
			cat.error("IndexValue was :" + obj.getClass().getName());
		}
		return retval;
	}
}
