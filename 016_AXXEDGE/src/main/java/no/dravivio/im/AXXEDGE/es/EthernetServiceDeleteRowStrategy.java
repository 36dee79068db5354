/*
 * Cleans up device rows that refer to an Ethernet service before the service row itself is
 * deleted. The deleted row's index is used to destroy its UNI list and remote UNI list rows by
 * index prefix. It is also used to reset CE-VLAN default mappings that name the service and to
 * destroy CE-VLAN-to-EVC mapping rows that point at it. The inherited strategy then performs the
 * delete. Each step catches and logs its own exceptions, so one failing step does not stop the
 * others or the delete.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.HashMap;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.AXXEDGE.SendAVCDeleteRowStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * EthernetServiceDeleteRowStrategy
 * 
 */
public class EthernetServiceDeleteRowStrategy extends SendAVCDeleteRowStrategy
{
    /**
     * Cleans up the entries referring to the deleted service before the row itself is deleted.
     */
    protected Object customInvoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry)
    {
        // params[0] must be the MOID of the service row being deleted.
        MOID rowMoid = (MOID)params[0];
        
        removeUniListEntries(rowMoid, adapter);
        removeRemoteUniListEntries(rowMoid, adapter);
        resetDefaultCeVLAN(rowMoid, adapter);
        // The four steps do not depend on each other; the parent's customInvoke runs only after
        // all of them have returned.
        removeCeVLANMapping(rowMoid, adapter);
        
        return super.customInvoke(params, adapter, opEntry);
    }

    private void removeUniListEntries(MOID rowMoid, SnmpAdapter adapter)
    {
        String tableName = "axxMefConfigUniListEntry";
        String startIdx = MOIDUtil.getIndexPart(rowMoid);
        
        try {
            // Only rows whose index starts with the service index and a dot belong to this service,
            // and the scan starts there.
            SnmpTable indexTable = adapter.getIndexTable(tableName, startIdx, null);
            
            for (int i = 0; i < indexTable.getRowCount(); i++)
            {
                String idxStr = (String) indexTable.getValueAt(i, 0);
                
                // The trailing dot keeps service 3 from matching rows of service 30: 3.1 and 3.2
                // are destroyed, 30.1 is not.
                if (idxStr.startsWith(startIdx + "."))
                {
                    HashMap varbinds = new HashMap();
                    // RowStatus 6 is destroy. Each matching row gets its own SET, so a failed SET
                    // leaves the loop through the catch and the remaining rows are not visited.
                    varbinds.put("axxMefConfigUniListRowStatus."+idxStr, new Integer(6));
                    adapter.setAttributes(varbinds, null);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("removeEntries:"+tableName, ex);
        }
    }

    private void removeRemoteUniListEntries(MOID rowMoid, SnmpAdapter adapter)
    {
        String tableName = "axxMefConfigRemoteUniListEntry";
        String startIdx = MOIDUtil.getIndexPart(rowMoid);
        
        try {
            SnmpTable indexTable = adapter.getIndexTable(tableName, startIdx, null);
            
            for (int i = 0; i < indexTable.getRowCount(); i++)
            {
                String idxStr = (String) indexTable.getValueAt(i, 0);
                
                // Same prefix rule as for the UNI list, applied to the remote UNI list table.
                if (idxStr.startsWith(startIdx + "."))
                {
                    HashMap varbinds = new HashMap();
                    varbinds.put("axxMefConfigRemoteUniListRowStatus."+idxStr, new Integer(6));
                    adapter.setAttributes(varbinds, null);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("removeEntries:"+tableName, ex);
        }
    }

    private void resetDefaultCeVLAN(MOID rowMoid, SnmpAdapter adapter)
    {
        // The service index must parse as an integer, since it is compared with Integer cells of
        // the data table.
        Integer deletedIdx = new Integer(MOIDUtil.getIndexPart(rowMoid));
        
        String tableName = "axxMefConfigOtherCeVlanIdToEvcEntry";
        String cols[] = {"axxMefConfigOtherCeVlanIdToEvcUseDefaultMapping", "axxMefConfigOtherCeVlanIdToEvcDefaultServiceId"};
        try {
            // The index table and data table are read separately, and row i of each is taken as
            // the same entry; column 1 of the data table is the DefaultServiceId.
            SnmpTable indexTable = adapter.getIndexTable(tableName, null);
            SnmpTable dataTable = adapter.getTable(tableName, cols, -1, null);
            
            for (int i = 0; i < dataTable.getRowCount(); i++)
            {
                Integer servIdx = (Integer) dataTable.getValueAt(i, 1);
                
                if (servIdx.equals(deletedIdx))
                {
                    // reset the default mapping that points at the deleted service
                    String idx = (String) indexTable.getValueAt(i, 0);
                    HashMap varbinds = new HashMap();
                    
                    // 2 and 0 match what CeVlanIdToEVCSettings writes for a false
                    // UseDefaultMapping with service id 0, turning the default mapping off; both
                    // values go in one SET.
                    varbinds.put("axxMefConfigOtherCeVlanIdToEvcUseDefaultMapping."+idx, new Integer(2));
                    varbinds.put("axxMefConfigOtherCeVlanIdToEvcDefaultServiceId."+idx, new Integer(0));
                    adapter.setAttributes(varbinds, null);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("removeEntries:"+tableName, ex);
        }
    }

    private void removeCeVLANMapping(MOID rowMoid, SnmpAdapter adapter)
    {
        Integer deletedIdx = new Integer(MOIDUtil.getIndexPart(rowMoid));
        
        String tableName = "axxMefConfigCeVlanIdToEvcEntry";
        String cols[] = {"axxMefConfigCeVlanIdToEvcIndex", "axxMefConfigCeVlanIdToEvcServiceId"};
        try {
            SnmpTable indexTable = adapter.getIndexTable(tableName, null);
            // Column 1 here is the ServiceId of each mapping; a matching mapping row is destroyed
            // rather than reset.
            SnmpTable dataTable = adapter.getTable(tableName, cols, -1, null);
            
            for (int i = 0; i < dataTable.getRowCount(); i++)
            {
                Integer servIdx = (Integer) dataTable.getValueAt(i, 1);
                
                if (servIdx.equals(deletedIdx))
                {
                    // remove the mapping entry that points at the deleted service
                    String idx = (String) indexTable.getValueAt(i, 0);
                    HashMap varbinds = new HashMap();
                    
                    varbinds.put("axxMefConfigCeVlanIdToEvcRowStatus."+idx, new Integer(6));
                    adapter.setAttributes(varbinds, null);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("removeEntries:"+tableName, ex);
        }
    }

    /**
     * @param adapter
     * @param tableName
     * @param startIdx
     */
    protected void removeEntries(SnmpAdapter adapter, String tableName, String startIdx)
    {
        try {
            // Scans tableName from startIdx and destroys each row whose index begins with startIdx
            // and a dot, using the axxMefConfigRemoteUniListRowStatus column.
            SnmpTable indexTable = adapter.getIndexTable(tableName, startIdx, null);
            
            for (int i = 0; i < indexTable.getRowCount(); i++)
            {
                String idxStr = (String) indexTable.getValueAt(i, 0);
                
                if (idxStr.startsWith(startIdx + "."))
                {
                    HashMap varbinds = new HashMap();
                    varbinds.put("axxMefConfigRemoteUniListRowStatus."+idxStr, new Integer(6));
                    adapter.setAttributes(varbinds, null);
                }
            }
        }
        catch (Exception ex)
        {
            log.error("removeEntries:"+tableName, ex);
        }
    }
}
