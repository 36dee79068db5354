/*
 * Extends the inherited statistics row creation so that, after the base rows are written, matching
 * rows are also created in four RMON tables for the same resource. init keeps the resource id from
 * the first parameter, looks up the management server and picks a context tag from the inherited
 * lanx/wanx flags; setAttributes depends on these, so init must run first. For each table class,
 * setAttributes reads the MBean metadata and the SNMP bean mapping keyed by context plus class
 * name. It then builds a varbind map from the createable attributes and hands it back to the
 * inherited setAttributes.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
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
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;

public class AXXEDGE_3_3_StatisticsRowCreateStrategy extends StatisticsRowCreateStrategy {
    private static final String OWNER = "Owner";
    private static final String STATUS = "Status";
    private static final String RMON = ".rmon";
    private static final String RESET = "Reset";
    private static final String INTERVAL = "interval";
    private static final String MANAGEMENT_SERVER = "ManagementServer";
    private static final String CLASS_CURRENT_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins";
    private static final String CLASS_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONInterval15Mins";
    private static final String CLASS_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent24Hours";
    private static final String CLASS_PAST_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONPast24Hours";

    /**
     * Context tags put in front of table class names to form SNMP mapping keys; init chooses one
     * per instance.
     */
    private static final String LANX = "<LANX>";
    private static final String WANX = "<WANX>";
    /**
     * setAttributes creates the rows in this order.
     */
    private static final String[] TABLES = {CLASS_CURRENT_15_MINS, CLASS_INTERVAL_15_MINS, CLASS_CURRENT_24_HOURS, CLASS_PAST_24_HOURS};
    private ManagementServer ms;
    private RID rid;
    private String context;
    private Logger log;
    
    @Override
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    	super.init(params, adapter, opEntry);
    	log = Logger.getLogger();
		MOID moid = (MOID)params[0];
		rid = moid.getResourceId();
    	ms = (ManagementServer)ServiceLocator.getInstance().lookup(MANAGEMENT_SERVER, false);
    	// context stays null when neither flag is set; setAttributes reads it only under the same
    	// flags.
    	if (lanx)
    		context = LANX;
    	else if (wanx)
    		context = WANX;
    }
    
    @Override
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
		// The base rows are written first, and their result is what this method returns whatever
		// happens to the RMON rows.
		Object result = super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
		if (lanx || wanx) {
			// A single try wraps the whole loop, so an exception on one table is logged and the
			// tables after it are not processed.
			try {
				for (int i = 0; i < TABLES.length; i++) {
					String table_class = TABLES[i];
					Class<? extends MOID> tableClass = tableMoid.getClass();
					// The row id is the simple class name plus ".rmon", for example
					// RMONCurrent15Mins.rmon for the first table.
					String oid = table_class.substring(table_class.lastIndexOf(".") + 1);
					MOID newTableMoid = new MOID(table_class, oid+RMON, rid);
					MBeanInfo info = ms.getMBeanInfo((new MOID(table_class, null, rid)));
					MBeanAttributeInfo[] attsinfo = info.getAttributes();
					ConfigManager confmgr = ConfigManager.Default.lookup();
					ConfigTypeManager typemgr = confmgr.getTypeManager("snmp");
					SnmpProperties props = adapter.getConfig();
					SnmpMappingTable mappingTable = (SnmpMappingTable) typemgr.getContainer(props.getEqId(),true);
					// The mapping key is the context tag followed by the full class name, e.g.
					// "<LANX>no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins".
					SnmpBeanMapping snmpMapping = mappingTable.getBeanMapping(context+table_class);
					String index = oidAppend;
     				// Only the interval table's class name contains "interval" when lowercased, so
     				// its index gets an extra ".1" component: an oidAppend of ".7" becomes ".7.1".
     				if (table_class.toLowerCase().contains(INTERVAL))
     					index = index + ".1";
					Map<Object, Object> createableAtts = new HashMap<Object, Object>();
					for (int j = 0; j < attsinfo.length; j++) {
						MBeanAttributeInfo attInfo = attsinfo[j];
						// Only createable attributes that have an SNMP mapping are sent. Reset
						// gets 1, Status gets 4 and Owner an empty string, each keyed by the
						// mapped OID plus the row index; any other createable attribute is
						// skipped.
						if (attInfo.isCreateable()) {
							MappingEntry mappingEntry = snmpMapping.getAttributeEntry(attInfo.getName());
							if(mappingEntry != null) {
								String snmpName = mappingEntry.getSnmpOid();
								String attName = attInfo.getName();
								if (attName.equals(RESET))
									createableAtts.put(snmpName+index, 1);
								else if (attName.equals(STATUS))
									createableAtts.put(snmpName+index, 4); //createAndGo
								else if (attName.equals(OWNER))
									createableAtts.put(snmpName+index, new String());
							}
						}
					}
					// The per-table map is sent instead of the caller's varbinds, together with
					// the original oidAppend rather than the interval-adjusted index.
					super.setAttributes(adapter, newTableMoid, entry, oidAppend, createableAtts);
				}
			} catch (InstanceNotFoundException e) {
				log.error(e);
			} catch (IntrospectionException e) {
				log.error(e);
			} catch (ReflectionException e) {
				log.error(e);
			}
		}
		return result;
		
    }


}
