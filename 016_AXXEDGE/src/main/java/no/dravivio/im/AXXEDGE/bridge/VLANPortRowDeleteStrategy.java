/*
 * Checks provider tagging before a VLAN port row is destroyed. The interface index is taken from
 * the row index after its first dot. The device is then asked for axxPoliceConfQTagEnable on that
 * interface, and RowDestroyStrategy runs only when the answer is not the Integer 1.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * Implementation of the rowDelete functionality specific to the VlanPort table
 * In this table row deletion is invalid if provider-tag is enabled for the relevant 
 * port.
 * 
 */

public class VLANPortRowDeleteStrategy extends RowDestroyStrategy {
  
  private static final String ERROR_DELETE_MSG = "This VLAN port can not be deleted since provider-tags is enabled.\n"+
                                                 "Disable provider-tags in order to delete this VLAN port. (see ProviderVLAN)";
  
  public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    if(!validateDelete(params,adapter)){
      throw new AttributesOperationException(ERROR_DELETE_MSG);
    }else{
      return super.invoke(params, adapter, opEntry);
    }
  }
  
  private boolean validateDelete(Object[] params, SnmpAdapter adapter){
    MOID moid = (MOID)params[0];
    String index = MOIDUtil.getIndexPart(moid);
    // For example index part "5.19" gives interface index "19".
    String ifIndex = index.substring(index.indexOf(".")+1);
    String providerOid="axxPoliceConfQTagEnable." + ifIndex;
    Object test1 = null;
    try {
      test1 = adapter.getAttribute(providerOid,true,null);
    }catch(RemoteException re){
      test1 = null;
    }
    // A non-Integer answer also allows the deletion.
    if(test1 != null && (test1 instanceof Integer) && ((Integer)test1).intValue()==1)
      return false;
    return true;
  }

}
