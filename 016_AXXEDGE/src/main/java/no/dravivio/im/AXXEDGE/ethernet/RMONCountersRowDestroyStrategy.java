/*
 * Deletes an RMON counter row and then the matching rows in four statistics tables, choosing LAN
 * or WAN from the MOID text. The parent invoke runs once for the original MOID and once more for
 * each table MOID. Each table MOID is built from an entry name plus the original row's index.
 * params[0] is overwritten on each pass, so after the call it holds the last table MOID, not the
 * one passed in.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.MOID;

public class RMONCountersRowDestroyStrategy extends StatisticsRowDestroyStrategy {

	private static final String CLASS_LAN_CURRENT_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONLANCurrent15Mins";
	private static final String CLASS_LAN_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONLANInterval15Mins";
	private static final String CLASS_LAN_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONLANCurrent24Hours";
	private static final String CLASS_LAN_PAST_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONLANPast24Hours";
	private static final String CLASS_WAN_CURRENT_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONWANCurrent15Mins";
	private static final String CLASS_WAN_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONWANInterval15Mins";
	private static final String CLASS_WAN_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONWANCurrent24Hours";
	private static final String CLASS_WAN_PAST_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONWANPast24Hours";
	
	private static final String[] LAN_TABLES = { CLASS_LAN_CURRENT_15_MINS, CLASS_LAN_INTERVAL_15_MINS,
		CLASS_LAN_CURRENT_24_HOURS, CLASS_LAN_PAST_24_HOURS };
	private static final String[] WAN_TABLES = { CLASS_WAN_CURRENT_15_MINS, CLASS_WAN_INTERVAL_15_MINS,
		CLASS_WAN_CURRENT_24_HOURS, CLASS_WAN_PAST_24_HOURS };

	private static final String LAN_CURRENT_15_MINS_ENTRY = "axxPolicePmRmonLanCurrent15MinsEntry";
	private static final String LAN_INTERVAL_15_MINS_ENTRY = "axxPolicePmRmonLanInterval15MinsEntry";
	private static final String LAN_CURRENT_24_HOURS_ENTRY = "axxPolicePmRmonLanCurrent24HoursEntry";
	private static final String LAN_PAST_24_HOURS_ENTRY = "axxPolicePmRmonLanPast24HoursEntry";
	private static final String WAN_CURRENT_15_MINS_ENTRY = "axxPolicePmRmonWanCurrent15MinsEntry";
	private static final String WAN_INTERVAL_15_MINS_ENTRY = "axxPolicePmRmonWanInterval15MinsEntry";
	private static final String WAN_CURRENT_24_HOURS_ENTRY = "axxPolicePmRmonWanCurrent24HoursEntry";
	private static final String WAN_PAST_24_HOURS_ENTRY = "axxPolicePmRmonWanPast24HoursEntry";

	private static final String[] LAN_ENTRIES = { LAN_CURRENT_15_MINS_ENTRY,
		LAN_INTERVAL_15_MINS_ENTRY, LAN_CURRENT_24_HOURS_ENTRY,
		LAN_PAST_24_HOURS_ENTRY };
	private static final String[] WAN_ENTRIES = { WAN_CURRENT_15_MINS_ENTRY,
		WAN_INTERVAL_15_MINS_ENTRY, WAN_CURRENT_24_HOURS_ENTRY,
		WAN_PAST_24_HOURS_ENTRY };
	
	private static final String INTERVAL_INDEX2 = ".1";
	private static final String LAN = "lan";
	private static final String INTERVAL = "interval";
	/**
	 * These are set on each invoke, and tables[i] and entries[i] must name the same table, as the
	 * paired lists do.
	 */
	private String[] tables = new String[4];
	private String[] entries = new String[4];
	
	public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		super.invoke(params, adapter, opEntry);
		
		MOID moid = (MOID) params[0];
		// A case-insensitive "lan" anywhere in the MOID text picks LAN, and anything else picks
		// WAN.
		if(moid.toString().toLowerCase().contains(LAN)){
			tables = LAN_TABLES;
			entries = LAN_ENTRIES;
		}else{
			tables = WAN_TABLES;
			entries = WAN_ENTRIES;
		}
		
		// The original MOID is kept here because params[0] is replaced inside the loop.
		MOID originalMOID = (MOID) params[0];
		for(int i=0;i<entries.length;i++){
			String entry = entries[i];
			String oidStr = originalMOID.getObjectId().toString();
			// The suffix starts at the last colon and keeps it, so an object id ending in :19
			// gives axxPolicePmRmonLanCurrent15MinsEntry:19. An id with no colon makes substring
			// throw.
			String index = oidStr.substring(oidStr.lastIndexOf(":"));
			entry += index;
			// Interval entries need a second index part, giving
			// axxPolicePmRmonLanInterval15MinsEntry:19.1.
			if(entry.toLowerCase().contains(INTERVAL))
				entry += INTERVAL_INDEX2;
			MOID tableMOID = new MOID(tables[i], entry, originalMOID.getResourceId());
			params[0] = tableMOID;
			super.invoke(params, adapter, opEntry);
		}
		
		// This is always null, whatever the parent calls return.
		return null;
	}

}
