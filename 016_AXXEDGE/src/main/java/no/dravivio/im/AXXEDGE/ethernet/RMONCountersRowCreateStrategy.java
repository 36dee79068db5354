/*
 * Creates an RMON counter row and then copies it into four related statistics tables, either the
 * LAN set or the WAN set. init must run first: it fills the tables, rid and ms fields that
 * setAttributes reads, and it swaps the DataSource attribute for a numeric Index before handing
 * the parameters to the parent. setAttributes lets the parent write the main row. Then, for each
 * table, it copies the matching values under that table's SNMP names and asks the parent to write
 * them too. Lookup failures are printed, and the main row's result is still returned.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.SnmpMappingTable;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;

public class RMONCountersRowCreateStrategy extends RowCreateAndGoStrategy {

	private static final String RMON = ".rmon";
	private static final String RESET = "Reset";
	private static final String INTERVAL = "interval";
	private static final String LAN = "lan";
	private static final String MANAGEMENT_SERVER = "ManagementServer";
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
	
	private static final String INDEX = "Index";
	private static final String DATA_SOURCE = "DataSource";
	
	private ManagementServer ms;
	private RID rid;
	
	/**
	 * A placeholder until init assigns LAN_TABLES or WAN_TABLES; setAttributes walks whichever
	 * list was assigned last.
	 */
	private String[] tables = new String[4];
	
	/* (non-Javadoc)
	 * @see no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy#init(java.lang.Object[], no.dravivio.il.snmp.SnmpAdapter, no.dravivio.il.snmp.OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		MOID moid = (MOID) params[0];
		// Any MOID whose text contains "lan", in any case, selects the LAN tables; every other
		// MOID falls to WAN.
		if(moid.toString().toLowerCase().contains(LAN)){
			tables = LAN_TABLES;
		}else{
			tables = WAN_TABLES;
		}
		rid = moid.getResourceId();
		ms = (ManagementServer)ServiceLocator.getInstance().lookup(MANAGEMENT_SERVER, false);
		
		AttributeList atts = (AttributeList) params[1];
		// DataSource must be present, since its value is read without a null check. It is removed
		// so it is not written as a column, and its slot and port become Index with 16 ports per
		// slot: slot 2, port 3 gives (2-1)*16+3 = 19. RMONLANCounters.getDataSource reverses this.
		Attribute dataSource = atts.getAttribute(DATA_SOURCE);
		atts.remove(dataSource);
		IfIndex slotport = (IfIndex)dataSource.getValue();
		int slot = slotport.getSlot();
		int port = slotport.getPort();
		int index = (slot-1)*16+port;
		atts.add(new Attribute(INDEX, index));
		// This runs after Index is added, so the parent init sees the rewritten attribute list.
		super.init(params, adapter, opEntry);
	}

	protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry,
			String oidAppend, Map varbinds) {
		
		
		// The main row is written first, and its result is what the caller gets, whatever happens
		// to the four tables.
		Object result = super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
		try{
			for(int i=0;i<tables.length;i++){
				String tableClassName = tables[i];
				Class<? extends MOID> tableClass = tableMoid.getClass();
				// The object id is the simple class name plus ".rmon", for example
				// RMONLANCurrent15Mins.rmon.
				String oid = tableClassName.substring(tableClassName.lastIndexOf(".")+1);
				MOID newTableMoid = new MOID(tableClass.getName(), oid+RMON, rid);
				MBeanInfo info = ms.getMBeanInfo(new MOID(tableClassName,null,rid));
				MBeanAttributeInfo[] attsinfo = info.getAttributes();
				ConfigManager confmgr = ConfigManager.Default.lookup();
				ConfigTypeManager typemgr = confmgr.getTypeManager("snmp");
				SnmpProperties props = adapter.getConfig();
				SnmpMappingTable mappingTable=(SnmpMappingTable)typemgr.getContainer(props.getEqId(),true);
				SnmpBeanMapping snmpMapping = mappingTable.getBeanMapping(tableClassName);
				
				Map createableAtts = new HashMap();
				for (int j = 0; j < attsinfo.length; j++) {
					MBeanAttributeInfo attInfo = attsinfo[j];
					// Only attributes that the table's model marks createable are copied.
					if(attInfo.isCreateable()){
						MappingEntry mappingEntry = snmpMapping.getAttributeEntry(attInfo.getName());
						String snmpName = mappingEntry.getSnmpOid();
						Set keyset = varbinds.keySet();
						Iterator iterator = keyset.iterator();
						while(iterator.hasNext()){
							String originalAttName = (String) iterator.next();
							// The suffix keeps its dot, so a varbind key ending in .19 gives .19,
							// which is appended to the table's SNMP OID.
							String index = originalAttName.substring(originalAttName.lastIndexOf("."));
							// Matching is a case-insensitive substring test of the attribute name
							// within the varbind key, so one attribute can pick up several keys.
							if(originalAttName.toLowerCase().contains(attInfo.getName().toLowerCase())){
								// Interval tables get an extra .1, so the key becomes the table
								// OID followed by .19.1.
								if(tableClassName.toLowerCase().contains(INTERVAL))
									index += ".1";
								Object originalAttValue = varbinds.get(originalAttName);
								createableAtts.put(snmpName+index, originalAttValue);
							}else if(attInfo.getName().equals(RESET)){
								createableAtts.put(snmpName+index, 1);
							}
						}	
					}
				}
				// Each table is written with the same entry and oidAppend as the main row.
				super.setAttributes(adapter, newTableMoid, entry, oidAppend, createableAtts);
			}
		}catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (IntrospectionException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		}

		return result;
	}

}
