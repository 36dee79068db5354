/*
 * Creates an SNMP row through the inherited create-and-go strategy, then reports the new row
 * through SendAVCHelper with type 1 and the row MOID's class name and id.
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.MOID;

public class SendAVCAddRowStrategy extends RowCreateAndGoStrategy 
{
	protected static final Logger log = Logger.getLogger();
	
	@Override
	public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) 
	{
		Object rowMoid = customInvoke(params, adapter, opEntry);
		// A null result sends nothing; any other result must be a MOID or the cast throws.
		if (rowMoid != null)
		{
			Integer avcType = new Integer(1);
			
			SendAVCHelper.getInstance().sendAVC(((MOID)rowMoid).getClassname(), ((MOID)rowMoid).getObjectId().getId(), avcType, "Created new row", adapter);
		}
		return rowMoid;
	}
	
    /**
     * A subclass overriding this changes how the row is created while invoke still sends the
     * notification.
     */
    protected Object customInvoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry)
    {
		return super.invoke(params, adapter, opEntry);
	}
}
