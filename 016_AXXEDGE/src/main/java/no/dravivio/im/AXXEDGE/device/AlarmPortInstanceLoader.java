/*
 * Builds the list of alarm port objects for one managed resource without reading any port table.
 * Ports 1 to 4 are always listed, and port 5 is added only when the Device object's AlarmInputMode
 * reads 2. isExtendedMode does that read and falls back to standard mode on any exception.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

public class AlarmPortInstanceLoader extends GenericInstanceLoader {
    // Container name
    private final String CN_ALARM_PORT = "no.dravivio.im.AXXEDGE.device.AlarmPort";
    
    // Container ids
    private final String CID_ALARM_PORT_1 = "alarmPort:1";
    private final String CID_ALARM_PORT_2 = "alarmPort:2";
    private final String CID_ALARM_PORT_3 = "alarmPort:3";
    private final String CID_ALARM_PORT_4 = "alarmPort:4";
    private final String CID_ALARM_PORT_5 = "alarmPort:5";
    
    // Attribute names used
    private static final String ATTR_AIM = "AlarmInputMode";
    
    /**
     * Reads Ports from NE.
     * @return MOIDList
     */
    protected MOIDList readFromNE(String cn, QueryPath qp) {
        // Every MOID uses the same container name and the resource's own RID, so only the id
        // differs.
        MOIDList returnList = new MOIDList();
        returnList.add(new MOID(CN_ALARM_PORT, CID_ALARM_PORT_1, getRID()));
        returnList.add(new MOID(CN_ALARM_PORT, CID_ALARM_PORT_2, getRID()));
        returnList.add(new MOID(CN_ALARM_PORT, CID_ALARM_PORT_3, getRID()));
        returnList.add(new MOID(CN_ALARM_PORT, CID_ALARM_PORT_4, getRID()));        
        
        // Extended mode adds a fifth port, giving five entries instead of four.
        if (isExtendedMode()) {
            returnList.add(new MOID(CN_ALARM_PORT, CID_ALARM_PORT_5, getRID()));            
        }
        
        return returnList;
    }

    @Override
    protected RID getRID() {
    	return getManagedResource().getRID();
	}
    
    /**
     * 
     * @return <code>true</code> if AlarmInputMode is in extended mode<br>
     * 		<code>false</code> if Standard mode
     */
    protected boolean isExtendedMode() {
    	// The device object is addressed by the fixed id "device:" on the same resource as the
    	// ports.
    	MOID deviceMoid = new MOID("no.dravivio.im.AXXEDGE.device.Device", "device:", getManagedResource().getRID());
    	int alarmInputMode = 1;
     	// A null result also lands in the catch, because unboxing it into the int throws, so the
     	// mode stays 1.
     	try {
    		alarmInputMode = ((Integer) getManagedResource().getAttribute(deviceMoid, ATTR_AIM));
    	}
    	catch (Exception ex) {
    		// Attribute not readable, keep standard mode
    	}
    	return alarmInputMode == 2;
    }
}
