/*
 * Restores a configuration database as an extension of BackupCDB: a set request is stored locally,
 * and when Trigger is 1 the inherited file name and TFTP server address are written to the device.
 * A restart bean is then armed unless NoRestart is given.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

public class RestoreCDB extends BackupCDB {
    
    private static final String ATTR_NORESTART          = "NoRestart";
    private static final String ATTR_ENABLECOND			= "EnableCondition";
    private static final String COND_CDBDOWNLOAD        = "CDB_DOWNLOAD";
    private static final String R_CLASS                 = "no.dravivio.im.common.Restart";
    private static final String R_OID                   = "restart";
            

    public RestoreCDB(MBeanInfo mbi) {
        super(mbi);
    }

  public AttributeList setAttributes( AttributeList attributes ) throws OperationException, MBeanException {

    setLocalAttributes(attributes);
    Attribute trig = attributes.getAttribute("Trigger");
          
    // A missing Trigger, or any value but 1, leaves the change local.
    if(trig != null) { // active
    	if( ((AxxEnum)trig.getValue()).value() == 1) {
    		checkClientSettings();        
    		// Only whether NoRestart is present matters; any value suppresses the restart.
    		Attribute norestart = attributes.getAttribute(ATTR_NORESTART);
    		AttributeList atts = new AttributeList();
    		atts.add( new Attribute("FileName", mFile));
    		atts.add( new Attribute("TftpServerAddress", mTftp));
    		resource.setAttributes( moid, atts );
    		if(norestart == null) { // default: do restart
    			MOID restart = null;
    			ManagementServer server = context.getManagementServer();
    			// Reuses the first restart bean found for this resource, creating one only when
    			// none exists. It is then armed with EnableCondition CDB_DOWNLOAD.
    			MOIDList lList = server.queryMBeans( new MOID( R_CLASS, null, moid.getResourceId()) );
    			if( lList.size() == 0 ) {
    				restart = server.create( new MOID( R_CLASS, R_OID, moid.getResourceId() ), null, null);
    			} else {
    				restart = lList.getMOID(0);
    			}
    			server.setAttribute( restart, new Attribute( ATTR_ENABLECOND, COND_CDBDOWNLOAD ) );
    		}
    		// With the trigger, the caller gets back only the two attributes written to the
    		// device; otherwise it gets its own list.
    		return atts;
    	}
    }
    return attributes;
  }
  
}
