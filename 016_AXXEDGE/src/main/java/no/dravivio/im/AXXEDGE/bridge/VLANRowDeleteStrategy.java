package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * Deletes a VLAN row, refusing if any port in the VLAN has provider-tags enabled.
 */

public class VLANRowDeleteStrategy extends RowDestroyStrategy {

    private final static String REMOVE_VLAN_ERROR = 
                            "Unable to delete VLAN.\n"
                            + "One or more ports in this VLAN has provider-tags enabled.\n"
                            + "Disable provider-tags for all VLAN ports before deleting this VLAN (see ProviderVLAN table).";
    
    // Logger for this class
    private static final Logger log = Logger.getLogger();
    
    /**
    * @throws AttributesOperationException if an attempt is made to delete a VLAN and one or more ports on the VLAN
    * has provider-tagging enabled
    */
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry oe) {
        // Validate
        if (!validateVlanRemove(params, adapter)) {
            // Validation runs before the destroy, so nothing is deleted while a port in the VLAN
            // has provider tags.
            throw new AttributesOperationException(REMOVE_VLAN_ERROR);
        }
        
        // Continue to the normal destroy-strategy
        return super.invoke(params, adapter, oe);
    }
    
    /* try to delete VLAN - validate VLAN to avoid removal of provider tagged VLAN ports
     * (policing is affected by provider-tag and must be 
     * applied to all provider-tagged ports to prevent flooding on the VLAN
    */
    private boolean validateVlanRemove(Object[] params, SnmpAdapter adapter) {
        // The VLAN's index part is the start index for the vlanPortEntry walk.
        String startIdx = MOIDUtil.getIndexPart((MOID)params[0]);
        try {
            SnmpTable snmpTable = adapter.getIndexTable("vlanPortEntry", startIdx, null);
            for (int i=0; i<snmpTable.getRowCount(); i++) {
                String index = (String)snmpTable.getValueAt(i, 0);
                // The text after the first dot is used as the port ifIndex, e.g. "5.1003" gives
                // "1003".
                String ifIndex = index.substring(index.indexOf(".")+1);
                String providerOid = "axxPoliceConfQTagEnable." + ifIndex;
                Object test1 = null;
                //vlan mgmt port will not get a policeconf row
                try { test1 = adapter.getAttribute(providerOid, true, null);
                }catch (RemoteException re) {}
                // Only an Integer value of 1 blocks the delete.
                if (test1 != null && test1 instanceof Integer && ((Integer)test1).intValue()==1) {
                    return false;
                }
            }
            return true;
        } catch (Exception x) {
            // A failure during the check is logged, and the delete is allowed to proceed.
            log.error("Unable to validate VLAN removal!", x);
        }
        return true;
    }
    
}
