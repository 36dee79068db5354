/*
 * Creates a forwarding row only if no varbind key already answers on the device. It asks for every
 * key. A non-empty reply means another entry already uses that MAC address and bridge port, and
 * the creation is rejected. Otherwise the superclass creates the row, and the returned MOID loses
 * its final dot-separated component.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.msg.SystemException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

public class UnicastForwardingRowCreateAndGoStrategy extends RowCreateAndGoStrategy {

 protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {

    //check if this entry is allready present.
    ArrayList rowStatusAtt = new ArrayList();
    Iterator iter = varbinds.keySet().iterator();
    while(iter.hasNext()){
      rowStatusAtt.add(iter.next());
    }
    // The empty default means a SystemException during the check is treated as "no existing entry"
    // and creation goes ahead.
    Map testRes = Collections.EMPTY_MAP;
    try{
      testRes = adapter.getAttributes(rowStatusAtt, true, null);
    }catch(SystemException se){ ; }
    // Any single answered key is enough to reject the new row.
    if(testRes.size()>0)
      throw new OperationException("The MacAddress and BridgePortNumber is used by another UnicastForwarding entry."+
                                   "Unable to create new entry.\n\n");
    MOID retval = (MOID)super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    //strip the last index part from the MOID of the added entry before returning it.
    String newOid = retval.getObjectId().toString();
    newOid = newOid.substring(0, newOid.lastIndexOf("."));
    retval = new MOID(retval.getClassname(), newOid, retval.getResourceId());
    return retval;  
 }  
}
