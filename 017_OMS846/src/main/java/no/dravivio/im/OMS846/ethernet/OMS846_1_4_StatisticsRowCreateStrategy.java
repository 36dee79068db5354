/*
 * Row-create strategy for statistics entries. For LANX and WANX entries it also creates the
 * 15-minute and 24-hour RMON rows under the same index. init records the resource id, the
 * management server and the mapping context. setAttributes creates the statistics row through the
 * parent first. Then, for each RMON class in turn, it builds the creatable attributes from that
 * class's MBean info and its SNMP mapping, and calls the parent again for that table. Lookup
 * errors are logged, and the statistics result is still returned.
 */
package no.dravivio.im.OMS846.ethernet;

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

public class OMS846_1_4_StatisticsRowCreateStrategy extends StatisticsRowCreateStrategy{

    /**
     * This class creates the 15 minutes and 24 hours rmon tables,
     * using the same index as the iPM entry.
     */
    private final static String OWNER  = "Owner";
    private final static String STATUS = "Status";
    private final static String RMON   = ".rmon";
    private final static String RESET  = "Reset";
    private final static String INTERVAL = "interval";
    private final static String MANAGEMENT_SERVER = "ManagementServer";
    private final static String CLASS_CURRENT_15_MINS  = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins";
    private final static String CLASS_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONInterval15Mins";
    private final static String CLASS_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent24Hours";
    private final static String CLASS_PAST_24_HOURS    = "no.dravivio.im.AXXEDGE.ethernet.RMONPast24Hours";
    private final static String LANX  = "<LANX>";
    private final static String WANX  = "<WANX>";
    /**
     * The RMON rows are created in this order.
     */
    private final static String TABLES[] = {
            CLASS_CURRENT_15_MINS,
            CLASS_INTERVAL_15_MINS,
            CLASS_CURRENT_24_HOURS,
            CLASS_PAST_24_HOURS
    };
    private ManagementServer ms;
    private RID    rid;
    /**
     * Stays null when the entry is neither LANX nor WANX; setAttributes returns early in that
     * case, so the null context is never used in a lookup.
     */
    private String context;
    private Logger log;

    /**
     * Looks up the resource id, the management server and the LANX/WANX context.
     * @param params Object[].
     */
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        super.init(params, adapter, opEntry);
        log = Logger.getLogger();
        MOID moid = (MOID)params[0];
        rid = moid.getResourceId();
        ms = (ManagementServer)ServiceLocator.getInstance().lookup(MANAGEMENT_SERVER, false);
        // lanx and wanx are inherited flags; LANX takes precedence if both are true.
        if (lanx) {
            context = LANX;
        } else if (wanx) {
            context = WANX;
        }
    }

    /**
     * Create the necessary basic creatable attributes for the different RMON tables
     * Uses the same index as of the iPM entry.
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry,
                                   String oidAppend, Map varbinds){
        // The parent's result is returned unchanged, whatever happens to the RMON rows.
        Object result = super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
        if (!lanx && !wanx){ // Handle LANX and WANX
            return result;
        }
        try{
            for (int i=0; i<TABLES.length; i++){
                String table_class = TABLES[i];
                Class tableClass = tableMoid.getClass();
                // The object id is the simple class name plus ".rmon", for example
                // "RMONCurrent15Mins.rmon".
                String oid = table_class.substring(table_class.lastIndexOf(".")+1);
                MOID newTableMoid = new MOID(table_class, oid + RMON, rid);
                // The MBean info is fetched for a class-level MOID with no object id.
                MBeanInfo info = ms.getMBeanInfo(new MOID(table_class, null, rid));
                MBeanAttributeInfo [] attsinfo = info.getAttributes();
                ConfigManager confmgr = ConfigManager.Default.lookup();
                ConfigTypeManager typemgr = confmgr.getTypeManager(
                        "snmp");
                SnmpProperties props = adapter.getConfig();
                SnmpMappingTable mappingTable = (SnmpMappingTable)typemgr.getContainer(props.getEqId(), true);
                // Mappings are keyed by context plus class name, for example
                // "<LANX>no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins".
                SnmpBeanMapping snmpMapping = mappingTable.getBeanMapping(context+table_class);
                String index = oidAppend;
                // Only the interval class gets ".1" appended. With oidAppend ".12",
                // RMONInterval15Mins uses ".12.1" and the other three classes use ".12".
                if (table_class.toLowerCase().contains(INTERVAL)){
                    index = index + ".1";
                }
                Map createableAtts = new HashMap();
                for (int j = 0; j<attsinfo.length; j++){
                    MBeanAttributeInfo attInfo = attsinfo[j];
                    // Only creatable attributes that have an SNMP mapping are set: Reset gets 1,
                    // Status gets 4 and Owner an empty string. Any other attribute is skipped.
                    if (attInfo.isCreateable()){
                        MappingEntry mappingEntry = snmpMapping.getAttributeEntry(attInfo.getName());
                        if (mappingEntry != null){
                            String snmpName = mappingEntry.getSnmpOid();
                            String attName  = attInfo.getName();
                            if (attName.equals(RESET)){
                                // Each key is the mapped SNMP oid followed by the index, so the
                                // row index travels inside the varbind names.
                                createableAtts.put(snmpName+index, 1);
                            } else if (attName.equals(STATUS)){
                                createableAtts.put(snmpName+index, 4);
                            } else if (attName.equals(OWNER)){
                                createableAtts.put(snmpName+index, new String());
                            }
                        }
                    }
                }
                // The original oidAppend is passed here, while the extended index is already part
                // of each varbind key.
                super.setAttributes(adapter, newTableMoid, entry, oidAppend, createableAtts);
            }
        } catch (InstanceNotFoundException e){
            log.error(e);
        } catch (IntrospectionException e){
            log.error(e);
        } catch (ReflectionException e){
            log.error(e);
        }
        return result;
    }

}
