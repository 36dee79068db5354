/*
 * Destroys a forwarding-table row whose device index needs the port value as an extra component.
 * It reads dot1qTpFdbPort for the row's index, which is the text after the last colon of the
 * object id. It then sends one set holding the row-status destroy value for
 * "rowStatusOid.index.port", plus whatever includeAdditionalValues adds.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowDestroyEntry;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.MGTRuntimeException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;

import org.apache.log4j.Category;

public class UnicastForwardRowDestroyStrategy extends RowDestroyStrategy {
  private static Category cat = Category.getInstance("im.bridge.UnicastForwardRowDestroyStrategy");

	public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		RowDestroyEntry entry = (RowDestroyEntry)opEntry;
		MOID result = null;
		
		MOID rowMoid = (MOID) params[0];
		OID oid = rowMoid.getObjectId();
		String getIndex = oid.toString();
		// For an object id such as "t:12.0.1.2.3.4.5", the index is "12.0.1.2.3.4.5".
		getIndex = getIndex.substring(getIndex.lastIndexOf(':') + 1);
    Object val = adapter.getAttribute("dot1qTpFdbPort."+getIndex, null);
    // If the port cannot be read, no set is sent and the method returns without error, so a
    // missing row is not reported.
    if(val!=null){
		  String index = oid.toString();
		  // The port value is appended, for example index "12.0.1.2.3.4.5" with port 3 gives
		  // "12.0.1.2.3.4.5.3".
		  index = index.substring(index.lastIndexOf(':') +1) +"."+((Integer)val).toString();
		  String rowStatusOid = entry.getRowStatusOid();
		  String snmpoid = rowStatusOid + "." + index;
		  Integer destroyVal = (Integer)entry.getRowStatusDestroyValue();
		  HashMap varbinds = new HashMap();
		  varbinds.put(snmpoid, destroyVal);
		  
		  includeAdditionalValues(params, adapter, opEntry, varbinds);
		  
		  cat.debug("values to adapter: " + varbinds);
		  Map adapterResult = adapter.setAttributes(varbinds, this);
		  cat.debug("adapter result: " + adapterResult);
		  // A null map from setAttributes is treated as a failed deletion and reported with the
		  // row's MOID.
		  if (adapterResult == null)
		    throw new MGTRuntimeException("Row deletion failed: " + rowMoid);
    }
    
		// result is never reassigned, so callers always receive null.
		return result;
	}

}
