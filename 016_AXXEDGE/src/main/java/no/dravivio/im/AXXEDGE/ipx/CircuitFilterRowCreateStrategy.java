package no.dravivio.im.AXXEDGE.ipx;

import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * CircuitFilterRowCreateStrategy
 */
public class CircuitFilterRowCreateStrategy extends RowCreateAndGoStrategy {

	private static Category cat = Category.getInstance("im.AXXEDGE.ipx.CircuitFilterRowCreateStrategy");

	private static String IPXSAP_OID = "SapCircuitFilter";
	private static String IPXRIP_OID = "RipCircuitFilter";

	private static String IPXSAP_TABLE = "rndIPXSapFilterCircuitTable";
	private static String IPXRIP_TABLE = "rndIPXRipFilterCircuitTable";

	private static String[] IPXSAP_COLS = new String[] {"rndIPXSapFilterCircFLIfIndex", "rndIPXSapFilterCircFLnumber", "rndIPXSapFilterCircFLtype"};
	private static String[] IPXRIP_COLS = new String[] {"rndIPXRipFilterCircFLIfIndex", "rndIPXRipFilterCircFLnumber", "rndIPXRipFilterCircFLType"};


	/**
	 * Chosen on each init by resolveFilterClass and read by findFirstFreeFilterNumber, so they
	 * must be set before that lookup.
	 */
	private String CF_TABLE = null;
	private String[] CF_COLS = null;



	/**
	 * Finds interface idx from circuit oid, and also picks the first free
	 * index num for the table as index 2 to the circuitFilter table.
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		try {
			// For an unknown filter this is only logged, and no IfIndex or FilterNumber is added.
			if (resolveFilterClass((MOID)params[0])) {
				AttributeList attributes = ((AttributeList)params[1]);
				// IfIndex must be in the list before the free-number lookup, which reads it back
				// from the attributes.
				Integer ifIndex = findIfIndex((MOID)params[0]);
				attributes.add(new Attribute("IfIndex", ifIndex));
				Integer filterNumber = findFirstFreeFilterNumber(adapter, attributes);
				attributes.add(new Attribute("FilterNumber", filterNumber));
			} else {
				cat.error("Unknown filter : " + ((MOID)params[0]).getClassname());
			}

		} catch (Exception ex) {
			// Logged and swallowed. Attributes added before the failure stay in the list.
			cat.error("init caught "+ex.getClass().getName()+":"+ex.getMessage(), ex);
		}

	}

	/**
	 * Resolve different Filter tables depending on the Filter oid
	 * @param circMoid MOID
	 * @return boolean
	 */
	private boolean resolveFilterClass(MOID circMoid) {

		String circOid = circMoid.getObjectId().getId();
		// Keeps the part before the first '.', e.g. "SapCircuitFilter.3" gives "SapCircuitFilter".
		// An id with no '.' throws, and init catches it.
		circOid = circOid.substring(0, circOid.indexOf("."));

		if (circOid.equals(IPXSAP_OID)) {
			CF_TABLE = IPXSAP_TABLE;
			CF_COLS = IPXSAP_COLS;
		} else if (circOid.equals(IPXRIP_OID)) {
			CF_TABLE = IPXRIP_TABLE;
			CF_COLS  = IPXRIP_COLS;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Finds interface number from parent moid
	 * @param parentmoid MOID
	 * @return Integer
	 */
	private Integer findIfIndex(MOID parentmoid) {
		String objIdStr = parentmoid.getObjectId().getId();
		// The number after the last ':', e.g. "X:12" gives 12. Non-numeric text throws
		// NumberFormatException.
		return new Integer(objIdStr.substring(objIdStr.lastIndexOf(":")+1));
	}


	/**
	 * Finds the first free filter number for the given filter type and interface.
	 * @param adapter SnmpAdapter
	 * @param atts AttributeList
	 * @return Integer
	 */
	private Integer findFirstFreeFilterNumber(SnmpAdapter adapter, AttributeList atts) {

		TreeSet sorted = new TreeSet();
		// Runs outside the try. A missing Type or IfIndex, or a wrong value type, throws back to
		// init's catch.
		Attribute att = atts.getAttribute("Type");
		int filterType = ((AxxEnum)att.getValue()).value();
		att = atts.getAttribute("IfIndex");
		int ifIndex = ((Integer)att.getValue()).intValue();

		SnmpTable indexTable;
		try {
			indexTable = adapter.getTable(CF_TABLE, CF_COLS, -1, null);
			// An empty table, or any error while reading it, yields filter number 1.
			if (indexTable.getRowCount() > 0) {
				for (int i=0; i<indexTable.getRowCount(); i++) {
					int ifIndexVal = resolveValue(indexTable.getValueAt(i, 0));
					int numberVal  = resolveValue(indexTable.getValueAt(i, 1));
					int filterTypeVal = resolveValue(indexTable.getValueAt(i, 2));
					// Only rows with the same type and interface count, so each interface and type
					// pair numbers its own filters.
					if (filterType == filterTypeVal && ifIndex==ifIndexVal) {
						sorted.add(new Integer(numberVal));
					}
				}

				// find first "hole"
				int freeIndex = 1;
				boolean found = false;
				Iterator iter = sorted.iterator();
				while (iter.hasNext() && !found) {
					Integer nextVal = (Integer)iter.next();
					if (nextVal.intValue() != freeIndex) {
						found = true;
					} else {
						freeIndex++;
					}
				}
				// fins ikke hull, opprett fra slutten
				return new Integer(freeIndex);
			}
		} catch (Exception ex) {
			cat.error("init caught "+ex.getClass().getName()+":"+ex.getMessage(), ex);
		}

		return new Integer(1);

	}

	/**
	 * Resolve int value from object
	 * @param obj Object
	 * @return int
	 */
	private int resolveValue(Object obj) {
		// 1 is returned for values that are neither String nor Integer. A non-numeric String
		// throws, and the caller falls back to 1.
		int retval = 1;
		if (obj instanceof String) {
			retval = Integer.parseInt((String)obj);
		} else if (obj instanceof Integer) {
			retval = ((Integer)obj).intValue();
		} else {
			cat.error("IndexValue was :"+obj.getClass().getName());
		}
		return retval;
	}


}
