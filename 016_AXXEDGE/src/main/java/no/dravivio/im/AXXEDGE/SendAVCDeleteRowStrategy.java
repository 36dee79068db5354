/*
 * Destroys an SNMP row through the inherited strategy, then reports it through SendAVCHelper with
 * type 2, using the MOID passed as the first parameter.
 */
package no.dravivio.im.AXXEDGE;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.MOID;

public class SendAVCDeleteRowStrategy extends RowDestroyStrategy 
{
	protected static final Logger log = Logger.getLogger();
	
	@Override
	public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) 
	{
		Object rowMoid =  customInvoke(params,adapter,opEntry);
		// The destroy result is replaced by params[0], which must be a MOID. The notification is
		// sent whatever the destroy returned, unless it threw.
		rowMoid = (MOID)params[0];
		
		Integer avcType = new Integer(2);
		
		SendAVCHelper.getInstance().sendAVC(((MOID)rowMoid).getClassname(), ((MOID)rowMoid).getObjectId().getId(),  avcType, "Deleted row", adapter);
		
		return rowMoid;
	}
	
    protected Object customInvoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry)
    {
		return super.invoke(params,adapter,opEntry);
	}
}
