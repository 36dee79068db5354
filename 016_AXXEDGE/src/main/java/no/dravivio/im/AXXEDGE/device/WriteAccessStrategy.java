/*
 * SNMP mapping strategy that reads a single value from a table row indexed by the local address
 * this host uses toward the device, followed by the community's character codes.
 */
package no.dravivio.im.AXXEDGE.device;

import java.io.IOException;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.IndexStrategy;
import no.dravivio.il.uma.UmaClient;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class WriteAccessStrategy extends IndexStrategy {
    static  Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

    public Object get(MOID moid,String attribute,MappingEntry entry,boolean supressError,SnmpAdapter adapter){
    	String community  = adapter.getCommunity();
		String myIp = "0.0.0.0";
		try {
			myIp = UmaClient.getClient(adapter.getIp()).getLocalAddress().getHostAddress();
		}
		catch (IOException ioe) {
			cat.error(ioe, ioe);
		}
		// Index is the local IP followed by the community characters
		String oid = entry.getSnmpOid();
		oid = oid + "." + myIp;
		char[] comArray = community.toCharArray();
		for(int i=0; i< comArray.length; i++){
			
			oid = oid + "." + ((int)comArray[i]);
		}
		
		return adapter.getAttribute(oid, true, null);
    }
    
    /**
     * Returns no OID for any input.
     */
    public String getOID(MOID mbean,String attribute,MappingEntry entry,boolean supressError,SnmpAdapter adapter){
    	
    	return null;
    }
}
