/*
 * Acts as a read-only SNMP mapping from a port's MSP protection status to the MOID of its MSP
 * object. get reads the status at the port index. Working ports map to "msp:" plus their own
 * index. Protection ports are looked up in the MSP table to find the matching working port.
 * Unprotected or unmatched ports yield MOID.NULL. getOID returns null and set does nothing.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.IndexStrategy;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * The strategy class should map MspUsage to msProtectionGroup attribute.
 */
public class SDHMSPStrategy extends IndexStrategy 
{
    /** No MSP present */
    private static final int EV_MSPUSAGE_UNPROTECTED = 1;

    /** On working port */
    private static final int EV_MSPUSAGE_WORKING     = 2;

    /** On protection port */
    private static final int EV_MSPUSAGE_PROTECTION  = 3;

    /** Name of the MSP class */
    private static final String CN_SDH_MSP = "no.dravivio.im.AXXEDGE.sdh.MSP";
    
    /** Containerid for MSP */
    private static final String CID_SDH_MSP = "msp:";

	public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter)
	{
		MOID rc = null;
		// The mapping entry's SNMP OID is used as a prefix for every object name built below.
		String prefix = resolvePrefix(entry);

		// A null reply would fail on unboxing in the switch.
		Integer usage = (Integer) adapter.getAttribute(getMspProtectionStatusOID(prefix, moid), null);		
		switch (usage.intValue()) {
		    case EV_MSPUSAGE_WORKING:
		    {
		        // A working port names the MSP after itself; for example, index "3.1" gives
		        // "msp:3.1".
		        String idx = MOIDUtil.getIndexPart(moid);
		        rc = new MOID(CN_SDH_MSP, CID_SDH_MSP + idx, moid.getResourceId());
		        break;
		    }
		    
		    case EV_MSPUSAGE_PROTECTION:
		    {
		        // Index positions 1 and 2 are compared with the protection slot and port columns.
		        int mys = MOIDUtil.parseIntIndexAt(moid,1);
		        int myp = MOIDUtil.parseIntIndexAt(moid,2);
		        
		        String MSP_TABLE_OID = getMspTableOID(prefix);
		        String[] MSP_TABLE_COLS = getMspTableColumns(prefix);
		        
		        // Columns arrive in the order given by getMspTableColumns: 0 and 1 are working
		        // slot and port, 2 and 3 are protection slot and port.
		        SnmpTable table = adapter.getTable(MSP_TABLE_OID, MSP_TABLE_COLS, -1, null);
		        
		        boolean found = false;
		        // The loop stops at the first row whose protection slot and port equal this
		        // port's.
		        for (int i = 0; i < table.getRowCount() && !found; i++)
		        {
		            Integer s = (Integer) table.getValueAt(i, 2);
		            Integer p = (Integer) table.getValueAt(i, 3);
		            
                    if (s.intValue() == mys && p.intValue() == myp)
                    {
                        // The MSP is named after the working side. For example, working slot 3 and
                        // port 1 give "msp:3.1", the same id the working port produces itself.
                        String portSlot = table.getValueAt(i, 0).toString() + ".";
                        portSlot += table.getValueAt(i, 1).toString();
		                
		                rc = new MOID(CN_SDH_MSP, CID_SDH_MSP + portSlot, moid.getResourceId());
                        found = true;
                    }
		        }
		        /**
		         * MSP was not found in MSP table at NE. Possible this MSP port was deleted, but cache not 
		         * updated before polling 
		         */
		        break;
		    }
		    
		    default:
		    	break;
		}
		
		/**
		 * If RC is null, the MSP was not found or the Usage is EV_MSPUSAGE_UNPROTECTED
		 */
		if(rc == null)
		    rc = MOID.NULL;
		return rc;
	}
	
    private String resolvePrefix(MappingEntry entry)
    {
        return entry.getSnmpOid();
    }
    
    private String getMspProtectionStatusOID(String prefix, MOID port)
    {
        return prefix + "SdhPortMspProtectionStatus." + MOIDUtil.getIndexPart(port);
    }
    
    private String getMspTableOID(String prefix)
    {
        return prefix + "SdhProtMspTable";
    }
    
    /**
     * The order of these columns fixes the table column indexes used in get.
     */
    private String[] getMspTableColumns(String prefix)
    {
        return new String[] { 
                prefix + "SdhProtMspWorkingSlotNumber", 
                prefix + "SdhProtMspWorkingPortNumber",
                prefix + "SdhProtMspProtectionSlotNumber", 
                prefix + "SdhProtMspProtectionPortNumber"
                };
    }

    @Override
    public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter)
    {
        // No single OID backs this value, since get combines a scalar read with a table scan.
        return null;
    }

    @Override
    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError) throws AttributeOperationException
    {
        // ReadOnly
    }
    
}
