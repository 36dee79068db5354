/*
 * Before an SNMP add-row, unwraps From and To in the row's attribute list from L2CPRangeMacAddress
 * to plain values, then lets SendAVCAddRowStrategy perform the add.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.SendAVCAddRowStrategy;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttributeList;

public class L2cpRangeAddRowStrategy extends SendAVCAddRowStrategy
{

  protected Object customInvoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry)
  {
    // params[1] is cast to the row's AttributeList and changed in place, so the caller's list also
    // holds the unwrapped values.
    AttributeList al = (AttributeList)params[1];
    String[] to_convert = {"From", "To"};
    for (int i=0; i < to_convert.length; i++)
    {
      Object val = al.getValue(to_convert[i]);
      if (val instanceof L2CPRangeMacAddress)
      { 
        Object newValue = ((L2CPRangeMacAddress)val).getValue();
        al.set(to_convert[i], newValue);
      }
    }    
    return super.customInvoke(params, adapter, opEntry);
  }
  
}
