/*
 * Exposes the device's restart settings as a management bean: the getters read FileType and the
 * scheduled restart time from the resource, and a set request is turned into a software restart.
 * setAttributes hands the whole list to restartAXXEDGE, which checks RestartStatus and FileType
 * and adds fixed download settings. It then writes them, sets StartSwdl, and retries on
 * communication failures.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.Date;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.common.RndTimeUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

public class Restart extends DefaultDynamicMBean {

  private static final Logger log = Logger.getLogger();

  private static final String ATTR_HARDRESTART		= "HardRestart";
  private static final String ENUM_FILETYPE			= "no.dravivio.im.AXXEDGE.device.Restart:FileType";
  private static final String ENUM_RESTARTSTATUS	= "no.dravivio.im.AXXEDGE.device.Restart:RestartStatus";
  
  public Restart( MBeanInfo mbi ) {
    super( mbi );
  }

  public AxxEnum getFileType() {
  	Integer val = (Integer)resource.getAttribute( moid, "FileType" );
    // A missing value, and any value other than 2 or 3, is reported as 9999, which restartAXXEDGE
    // takes as no file type chosen.
    int value = ( val != null ? val.intValue() : 9999 );

	if( value != 2 && value != 3 && value != 9999 ) {
       //Invalid value
	   value = 9999;
    }
    return new AxxEnum( value, ENUM_FILETYPE );
  }

  public AxxEnum getRestartStatus() {
    return new AxxEnum( 1, ENUM_RESTARTSTATUS ); // always reports hard coded value 1
  }
  
  /**
   * Only when RestartStatus reads 3 and both the unit time and RestartDate are known is the
   * remaining time split into whole units: a difference of 93,784,000 ms gives "1 days, 2 hours, 3
   * minutes, 4 seconds to restart". A restart time not later than the unit time gives "No
   * scheduled restart".
   */
  public String getScheduledRestart() {
	Integer status = (Integer)resource.getAttribute( moid, "RestartStatus" );
	if( status != null && status.intValue() == 3 ) {
		Date sysTime = RndTimeUtil.getTime( resource, moid );
		Date resTime = (Date)resource.getAttribute( moid, "RestartDate" );
		if( sysTime != null && resTime != null ) {
			double value = (resTime.getTime() - sysTime.getTime()) * 0.001;
			if( value > 0 ) {
				long days = (long)value / 86400L;
				value -= (double)(days*86400L);
				long hours = (long)value / 3600L;
				value -= (double)(hours*3600L);
				long minutes = (long)value / 60L;
				value -= (double)(minutes*60L);
				StringBuffer buffer = new StringBuffer();
				buffer.append( days );
				buffer.append( " days, " );
				buffer.append( hours );
				buffer.append( " hours, " );
				buffer.append( minutes );
				buffer.append( " minutes, " );
				buffer.append( (long)value );
				buffer.append( " seconds to restart" );
				return buffer.toString();
			}
		}
	}
    return "No scheduled restart";
  }

  /**
   * The caller gets back its own list, not the one with the added settings that was written.
   */
  public AttributeList setAttributes( AttributeList attributes ) throws OperationException, MBeanException {
    restartAXXEDGE( attributes );
    return attributes;
  }

  private void restartAXXEDGE(AttributeList attributes) throws OperationException, MBeanException {
    Attribute restartStatus = attributes.getAttribute("RestartStatus");
    if(restartStatus == null) {
      throw new AttributeOperationException(moid, "RestartStatus", "Please specify restart status");
    }
    
    AttributeList sendList = new AttributeList(attributes);
    
    sendList.add(new Attribute("SwdlFileName", ""));
    sendList.add(new Attribute("SwitchBank", new Integer(2))); // hardcoded switch bank
    sendList.add(new Attribute("Destination", new Integer(0))); // hardcoded destination
    // A FileType in the request must not be 9999, and without one the device's current FileType
    // must not read 9999, so the restart is never started without a file type.
    Attribute fileType = attributes.getAttribute("FileType");
    if(fileType != null) {
    	if( ((AxxEnum)fileType.getValue()).value() == 9999 ) {
    		throw new AttributeOperationException(moid, "RestartStatus", "Please specify FileType" );
    	}
		sendList.add( fileType );
    }
    
    if( fileType == null ) {
    	AxxEnum val = getFileType();
    	if( val.value() == 9999 ) {
    		throw new AttributeOperationException(moid, "RestartStatus", "Please specify FileType" );
    	}
    }

    // Up to five attempts, but only communication failures before dueToRestart is set (once the
    // settings are written) are retried. After that point, a communication failure is taken as the
    // unit going down and ends the loop; a failure of the last attempt before that is thrown.
    // A RemoteException also ends it, and requests a hard restart instead when RestartStatus is 2.
    int retries = 5;	       
    int cnt = 1;
    boolean dueToRestart = false;
    while( cnt <= retries ) {
		try {
			if( cnt > 1 ) log.warn( "Restart try no " + cnt + " for [" + moid.getResourceId() + "]" );
			// Resets the adapter's failure timer before each attempt, for SNMP resources only.
			if ( resource instanceof SnmpResource ) ( ( SnmpResource ) resource ).getAdapter().resetUnsuccessfulOperationTimer();
			// A communication failure on this read or on the write below comes while dueToRestart
			// is still false, so it counts as a retryable attempt.
			resource.getAttribute( moid, "SwdlFileName" );
			super.setAttributes( sendList );
			dueToRestart = true;
			resource.setAttribute(moid, "StartSwdl", new Integer(1));
			cnt = retries + 1;
		} catch ( RemoteException ex ) {
			// Log exceptions
			//
			cnt = retries + 1;
			// The message check only keeps one known failure text out of the warning log; the
			// hard-restart fallback below runs in either case.
			if ( ex.getMessage().indexOf( "SNMP SET attempt after reception of new configuration" ) == -1 ) log.warn( "restart failed [" + moid.getResourceId() + "]", ex );
  		
			if( ((AxxEnum)restartStatus.getValue()).value() == 2 ) {
				// fall back to a hard restart
				resource.setAttribute( moid, Restart.ATTR_HARDRESTART, new Integer( 1 ));
			}
      		
	    } catch(EquipmentCommunicationException ex) {
	    	// There is an equipment communication problem ! 
	    	if( dueToRestart ) {
	    		cnt = ( retries + 1 );
	    	} else {
	    		log.warn("restart. Communication problem for ["+moid.getResourceId()+"]", ex );
	    		cnt++;
	    		if( cnt > retries ) throw ex; // the unit never answered: the restart failed
	    	}
	    } //end catch
    } //end while
  } //end restartAXXEDGE
}
