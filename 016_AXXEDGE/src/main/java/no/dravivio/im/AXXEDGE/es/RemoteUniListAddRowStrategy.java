/*
 * Add-row strategy for the remote UNI list table that fills in the service id varbind from the
 * row's OID suffix. It then lets the superclass set the rest.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.Map;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.mgt.MOID;

public class RemoteUniListAddRowStrategy extends ResolveIndexAddRowStrategy {
    protected String getTableOid() {
        return "axxMefConfigRemoteUniListEntry";
    }

    protected Object setAttributes(SnmpAdapter adapter,
                                   MOID tableMoid, 
                                   RowCreateAndGoEntry entry, 
                                   String oidAppend, 
                                   Map varbinds) {
        
        String servIdAttr = "axxMefConfigRemoteUniListServiceId"+oidAppend;
        
        //service id is the first part of the oid index
        String servIdVal = oidAppend.substring(1,oidAppend.indexOf(".",1));
        // Example: oidAppend ".12.3" gives "12", stored as 12L under
        // "axxMefConfigRemoteUniListServiceId.12.3"; a suffix with no second dot throws
        // StringIndexOutOfBoundsException.
        varbinds.put(servIdAttr, new Long(servIdVal));

        // The service id varbind is already in the map when the superclass sets the row.
        return super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    }
}
