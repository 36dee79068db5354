/*
 * Drives a software download on the equipment as a managed bean. When attributes are set, it reads
 * the current equipment values for the download attribute list and overlays the values the caller
 * supplied. It then checks that a destination and restart mode are present, drops the restart date
 * unless the restart is delayed, and aligns the SNMP client retransmit and timeout settings with
 * FileTransfer.xml. It writes the merged list, and only then writes the trigger attribute that
 * starts the download. onCreate must run before setAttributes because it fills ATTRIBUTES; until
 * then the list is empty and setAttributes fails on the missing Destination.
 */
package no.dravivio.im.AXXEDGE.device;

import java.io.File;
import java.util.Iterator;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OperationException;

public class SWDownload extends DefaultDynamicMBean {

  public static final String ATTR_TRIGGER = "StartSwdl";
  public static final String ATTR_SLOT = "Destination";
  public static final String ATTR_FILENAME = "SwdlFileName";
  public static final String ATTR_IPADDRESS = "FromIPaddress";
  public static final String ATTR_RESTARTSTATUS = "RestartStatus";
  public static final String ATTR_DESTINATION = "Destination";
  public static final String ATTR_SWITCHBANK = "SwitchBank";
  public static final String ATTR_FILETYPE = "FileType";
  public static final String ATTR_RESTARTDATE = "RestartDate";
  public static final String ATTR_PORTNUMBER = "PortNumber";

  public static final int ENUM_DELAYED_RESTART = 3;
  public static final int ENUM_RESTART_IMMEDIATE = 2;
  public static final int ENUM_NO_RESTART = 1;
  public static final int ENUM_NO_DESTINATION = 10;

  public static final int ENUM_TRIGGER = 1;

  public static final int ENUM_NO_SWITCHBANK = 2;
  public static final int ENUM_SWITCHBANK = 1;

  public static final int ENUM_SOFTWARE = 2;
  public static final int ENUM_FIRMVARE = 3;

  /**
   * Attribute names read from the equipment and rewritten on each download; the remote-module
   * variant below adds PortNumber.
   */
  private String[] ATTRIBUTES_BASIC = {ATTR_FILENAME, ATTR_IPADDRESS,
            ATTR_RESTARTSTATUS, ATTR_DESTINATION,
            ATTR_SWITCHBANK, ATTR_FILETYPE, ATTR_RESTARTDATE};
  private String[] ATTRIBUTES_REMOTEMODULE = {ATTR_FILENAME, ATTR_IPADDRESS,
            ATTR_RESTARTSTATUS, ATTR_DESTINATION,
            ATTR_SWITCHBANK, ATTR_FILETYPE, ATTR_RESTARTDATE,
            ATTR_PORTNUMBER};
  /**
   * Chosen in onCreate from the two lists above; it decides which caller attributes setAttributes
   * passes on.
   */
  protected String[] ATTRIBUTES = new String[0];

  public SWDownload(MBeanInfo info) {
    super(info);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    FeatureList flist = resource.getFeatures( false );
    // With the remotemodules feature enabled, PortNumber is also read and written.
    if( flist.isEnabled("remotemodules") ) ATTRIBUTES = ATTRIBUTES_REMOTEMODULE;
    else ATTRIBUTES = ATTRIBUTES_BASIC;
  }

  public AxxEnum getStartSwdl() {
    // Always reads as 0; the download is started by the direct write of 1 in setAttributes.
    return new AxxEnum( 0, "no.dravivio.im.AXXEDGE.device.SWDownload:" + ATTR_TRIGGER );
  }

  public AxxEnum getDestination() {
    // Always reports ENUM_NO_DESTINATION (10); setAttributes rejects any merged Destination equal
    // to 10.
    return new AxxEnum( ENUM_NO_DESTINATION, "no.dravivio.im.AXXEDGE.device.SWDownload:" + ATTR_SLOT );
  }

  public Integer getPortNumber() {
    return new Integer( 0 );
  }

  public Integer getProgress() {
    ManagedResource res = getContext().getResource();
    if( res instanceof SnmpResource ) {
      // For SNMP-backed resources, stores a 30000/60000 timeout setting in SnmpResource.TIMEOUTS
      // before the Progress read.
      SnmpResource.TIMEOUTS.set( new SnmpResource.TimeoutSetting( new Long( 30000L ), new Long( 60000L ) ) );
    }
    return (Integer)super.defaultGetObject( "Progress" );
  }


  @Override
  public AttributeList setAttributes( AttributeList userList ) throws OperationException, MBeanException {
    // Only names in ATTRIBUTES are iterated, so caller attributes outside that list are not sent;
    // for each listed name the caller's value wins over the equipment value.
    AttributeList eqList = getAttributes( ATTRIBUTES );
    AttributeList sendList = new AttributeList();
    Iterator<Attribute> iter = eqList.iterator();
    while( iter.hasNext() ) {
      Attribute eqAttr = iter.next();
      Attribute userAttr = userList.getAttribute( eqAttr.getName() );
      if( userAttr == null ) {
        sendList.add( eqAttr );
      }
      else {
        sendList.add( userAttr );
      }
    }
    //If destination is don't care, throw an exception
    Attribute destination = sendList.getAttribute( ATTR_DESTINATION );
    // A missing Destination means the equipment read returned nothing for it and the caller did
    // not supply one.
    if( destination == null ) {
      throw new AttributeOperationException( moid, ATTR_DESTINATION, ATTR_DESTINATION + " returned null from equipment" );
    }
    int destValue = ((AxxEnum)destination.getValue()).value();
    if( destValue == ENUM_NO_DESTINATION ) {
      throw new AttributeOperationException( moid, ATTR_DESTINATION, ATTR_DESTINATION + " must be specified" );
    }
    //If restart is not delayed, remove RestartDate
    Attribute restartStatus = sendList.getAttribute( ATTR_RESTARTSTATUS );
    if( restartStatus == null ) {
      throw new AttributeOperationException( moid, ATTR_RESTARTSTATUS, ATTR_RESTARTSTATUS + " returned null from equipment" );
    }
    int restartValue = ((AxxEnum)restartStatus.getValue()).value();
    // Example: RestartStatus 2 (immediate) or 1 (none) removes RestartDate from the list; only 3
    // (delayed) keeps it.
    if( restartValue != ENUM_DELAYED_RESTART ) {
      sendList.removeAttribute( ATTR_RESTARTDATE );
    }

    // Adjust client timeout settings before starting the download
    checkClientSettings();

    //Set using super.setAttributes to set the attributes in sendList
    //And only set the trigger directly using resource
    super.setAttributes( sendList );
    // Written after super.setAttributes, so destination, file name and restart settings are
    // already on the equipment when the trigger value ENUM_TRIGGER (1) arrives.
    resource.setAttribute( moid, ATTR_TRIGGER, new Integer( ENUM_TRIGGER ) );
    //Short pause before returning
    try { Thread.sleep( 1000 ); } catch( Throwable th ) {}
    // Returns the caller's list as given, not sendList.
    return userList;
  }

  // We need these attributes for adjusting the client settings
  private static final String[] CLIENT_ATTS = {"ClientRetransmit", "ClientTimeout"};

  // Adjusts the retransmission settings of the SNMP client to the values
  // configured in FileTransfer.xml.
  private void checkClientSettings()
  {
    // Any failure while reading the configuration or the client attributes is swallowed, so the
    // download proceeds with the client settings already in place.
    try {
      // First we need to check if the settings are the way we want them...
      Env config = null;
      // A FileTransfer.xml in the user data directory takes precedence over the one under
      // Globals.configRoot.
      String configFile = new File( Globals.getUserDataDir(), "FileTransfer.xml" ).getPath();
      ResourceRepository rr = ResourceRepository.getInstance();
      if (rr.exists( new File(configFile) )) {
          config = new Env( configFile, false );
      } else {
          config = new Env( Globals.configRoot + "FileTransfer.xml" , false );
      }      
      // Defaults when keys are absent: adjustClient true, clientRetrans 2, clientTimeout 10.
      boolean doAdjust = config.getBoolean( "adjustClient", true );
      if( doAdjust ) {
        AttributeList clientAtts = resourceGetAttributes( moid, CLIENT_ATTS );
        int cfg_retrans = config.getInt( "clientRetrans", 2 );
        int cfg_timeout = config.getInt( "clientTimeout", 10 );
        Integer cli_retrans = (Integer)clientAtts.getValue( "ClientRetransmit" );
        Integer cli_timeout = (Integer)clientAtts.getValue( "ClientTimeout" );
        AttributeList newSettings = new AttributeList();
        // If the resource returns no value for either client attribute, nothing is changed;
        // otherwise only values that differ from the configuration are written. Example: client
        // 3/10 with config 2/10 writes only ClientRetransmit=2.
        if( cli_retrans != null && cli_timeout != null ) {
          if( cfg_retrans != cli_retrans.intValue() ) {
            newSettings.add( "ClientRetransmit", new Integer( cfg_retrans ) );
          }
          if( cfg_timeout != cli_timeout.intValue() ) {
            newSettings.add( "ClientTimeout", new Integer( cfg_timeout ) );
          }
        }
        // If we have new settings, update the resource
        if( newSettings.size() > 0 ) {
          resourceSetAttributes( moid, newSettings );
        }
      }
    }
    catch( Exception ex ) {
      //Don't care
    }
  }

}
