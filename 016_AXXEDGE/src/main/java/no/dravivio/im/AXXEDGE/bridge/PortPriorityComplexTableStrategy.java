package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class PortPriorityComplexTableStrategy extends ComplexTableStrategy
{

	public final static String featureId = "perportandprot";
	/**
	 * Object ids starting with this name are also recognised by PortPriorityIndexStrategy, which
	 * then resolves attributes against the alternate priority OID.
	 */
	public final static String ppTableOid = "rldot1dPortProtPriorityEntry";
	
	/**
	 * Returns a RowProvider.
     * @param rowClassname - the rows moclass
     * @param parentIndex - the parent class index
     * @param snmpOid - the snmp oid
     * @param oidPrefix - the snmp base oid
     * @param rowsConstraint - the RowConstraint
	 */
	protected AxxMBTable.RowProvider getRowProvider(String rowClassname, 
													String oidPrefix,
													String snmpOid,
	                                                String parentIndex,
	                                                AxxIntConstraint rowsConstraint)
	{
		// Rows come from a provider that can switch to the per-port-and-protocol priority table.
		return new PortPriorityComplexTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
	}

    /**
     * A ComplexTableStrategy based RowProvider.
     */
    public static class PortPriorityComplexTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider
    {
    	PortPriorityComplexTableRowProvider(String rowClassname, 
				 			       			String oidPrefix,
						  		   			String snmpOid, 
						                    String parentIndex,
						                    AxxIntConstraint rowsConstraint)
    	{
    		super(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    	}
    	
        /**
         * Creates the rows for the given resource. Uses the port priority
         * table when the resource has the per port and protocol feature.
         * @param mr - the managed resource
         */
        @Override
        public MOID[] getRows(ManagedResource mr)
        {
			// With the feature present, tableOid is set to the priority table before the
			// superclass builds rows. The assignment stays on this provider, so later calls keep
			// using ppTableOid.
			FeatureList fl = mr.getFeatures(true);
			if (fl != null)
			{
				if (fl.getFeature(featureId) != null)
				{
					tableOid = ppTableOid;
					return super.getRows(mr);
				}
				else
					return super.getRows(mr);
			}
			else
				return super.getRows(mr);
        }
    	
    }
}
