/*
 * Extends the inherited statistics row destruction so that, after the inherited destroy runs on
 * the given MOID, the matching rows in four RMON tables are destroyed as well. invoke picks the
 * LAN or WAN entry names from the MOID text. It builds one table MOID per entry, taking the row
 * index from the original object id, and calls the inherited invoke once for each.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.MOID;

public class AXXEDGE_3_3_StatisticsRowDestroyStrategy extends StatisticsRowDestroyStrategy {
	
	private static final String CLASS_CURRENT_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins";
	private static final String CLASS_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONInterval15Mins";
	private static final String CLASS_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent24Hours";
	private static final String CLASS_PAST_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONPast24Hours";
	private static final String[] TABLES = {CLASS_CURRENT_15_MINS,CLASS_INTERVAL_15_MINS,CLASS_CURRENT_24_HOURS,CLASS_PAST_24_HOURS};
	private static final String LAN_CURRENT_15_MINS_ENTRY = "axxPolicePmRmonLanCurrent15MinsEntry";
	private static final String LAN_INTERVAL_15_MINS_ENTRY = "axxPolicePmRmonLanInterval15MinsEntry";
	private static final String LAN_CURRENT_24_HOURS_ENTRY = "axxPolicePmRmonLanCurrent24HoursEntry";
	private static final String LAN_PAST_24_HOURS_ENTRY = "axxPolicePmRmonLanPast24HoursEntry";
	private static final String WAN_CURRENT_15_MINS_ENTRY = "axxPolicePmRmonWanCurrent15MinsEntry";
	private static final String WAN_INTERVAL_15_MINS_ENTRY = "axxPolicePmRmonWanInterval15MinsEntry";
	private static final String WAN_CURRENT_24_HOURS_ENTRY = "axxPolicePmRmonWanCurrent24HoursEntry";
	private static final String WAN_PAST_24_HOURS_ENTRY = "axxPolicePmRmonWanPast24HoursEntry";
	/**
	 * The entry arrays are paired with TABLES by position, so all three must keep the same order.
	 */
	private static final String[] LAN_ENTRIES = {LAN_CURRENT_15_MINS_ENTRY,LAN_INTERVAL_15_MINS_ENTRY,LAN_CURRENT_24_HOURS_ENTRY,LAN_PAST_24_HOURS_ENTRY};
	private static final String[] WAN_ENTRIES = {WAN_CURRENT_15_MINS_ENTRY,WAN_INTERVAL_15_MINS_ENTRY,WAN_CURRENT_24_HOURS_ENTRY,WAN_PAST_24_HOURS_ENTRY};
	private static final String INTERVAL_INDEX2 = ".1";
	private static final String LAN = "lan";
	private static final String INTERVAL = "interval";
	private String[] entries = new String[4];
	
	@Override
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		super.invoke(params, adapter, opEntry);
		
		MOID moid = (MOID)params[0];
		// Any MOID whose text contains "lan", in any case, selects the LAN entries; every other
		// MOID is treated as WAN.
		if (moid.toString().toLowerCase().contains(LAN))
			entries = LAN_ENTRIES;
		else
			entries = WAN_ENTRIES;
		
		MOID originalMOID = (MOID)params[0];
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i];
    		String oidStr = originalMOID.getObjectId().toString();
    		// The index keeps the colon: an object id ending in ":5" turns the first LAN entry
    		// into axxPolicePmRmonLanCurrent15MinsEntry:5.
    		String index = oidStr.substring(oidStr.lastIndexOf(":"));
    		entry += index;
     		// Only the two Interval15Mins entries contain "interval", so they get the extra ".1"
     		// index component.
     		if (entry.toLowerCase().contains(INTERVAL))
     			entry += INTERVAL_INDEX2;
     		MOID tableMOID = new MOID(TABLES[i], entry, originalMOID.getResourceId());
     		// params[0] is overwritten in the caller's array on each pass, so after return it
     		// holds the last table MOID, not the original.
     		params[0] = tableMOID;
     		super.invoke(params, adapter, opEntry);
		}

        return null;
    }


}
