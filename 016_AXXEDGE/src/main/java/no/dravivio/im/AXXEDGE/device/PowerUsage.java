/*
 * Tracks a device's power budget as a management bean: it works out how much power the fitted
 * supply modules can deliver, sums the base unit and per-module consumption, and raises or clears
 * threshold alarms when consumption exceeds what is available. All the work runs in one
 * RecalThread per bean, created in onCreate and scheduled on the shared thread pool with a 15
 * second delay. Its running flag makes repeated recalculate requests within that delay collapse
 * into one pass. A pass resolves available power, then usage, then compares them, and it stores
 * the results in three double fields that the getters format.
 */
package no.dravivio.im.AXXEDGE.device;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.device.pwu.PowerUsageUtil;
import no.dravivio.im.AlarmsMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

public class PowerUsage extends DefaultDynamicMBean implements PowerUsageMBean { 
  
  private static Logger 		log 							   = Logger.getLogger();
  private static final String THREAD_POOL_NAME				   = "GlobalThreadPool";
  /**
   * Static, so the recalculation passes of every instance of this class run on the same named
   * pool.
   */
  private static AxxThreadPool threadPoool 					   = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
  private static final String 	ENUM_RECALC					   = "no.dravivio.im.AXXEDGE.device.PowerUsage:Recalculate";
  /**
   * The only Recalculate value that starts a pass; setRecalculate ignores any other value.
   */
  private static final int		DO_RECALC						= 1;

  /**
   * Per-module limits in watts, chosen by module type; available power is the smallest limit among
   * the fitted modules.
   */
  private static final int		AC_LIMIT						= 75;
  private static final int		DC_LIMIT						= 105;
  private static final int		DC_2_LIMIT					   = 120;
  /**
   * Module type codes; PWR_NONE marks a module for which no type was found.
   */
  private static final int		PWR_NONE						= 1;
  private static final int		PWR_V48DC						= 2;
  private static final int		PWR_V230AC					   = 3;
  private static final int		PWR_V48DC2					   = 4;
  private static final String	PWR_V48DC_PNR				   = "-06";
  private static final String	PWR_V230AC_PNR               = "-25";
  private static final String	PWR_V48DC2_PNR			   	   = "-XX";

  private static final String	FEATURE_AXXEDGE_1_1			  = "axxedge_1_1";

  private static final String	ATTR_PWR1						= "PowerModule1";
  private static final String	ATTR_PWR2						= "PowerModule2";

  private static final String	ATTR_PWRINV1					 = "PowerInventory1";
  private static final String	ATTR_PWRINV2					 = "PowerInventory2";

  /**
   * Alarm state codes; only WARN and CRITICAL are ever sent as alarms.
   */
  private static final int		ALARM_NONE					   = 1000;
  private static final int		ALARM_WARN					   = 1001;
  private static final int		ALARM_CRITICAL				   = 1002;
  /**
   * Starts at ALARM_NONE, so the first alarm after creation is raised without a preceding clear.
   */
  private int					  current_alarm_state			  = ALARM_NONE;


	/**
	 * Results of the last pass, read by the getters; they stay 0.0 until the first pass, which is
	 * scheduled 15 seconds after onCreate.
	 */
	private double					available_watts = 0.0;
	private double					current_watts = 0.0;
	private double					theoretical_watts = 0.0;
  private RecalThread             recalcThread = null;

  
  /**
   * One decimal plus a unit suffix, so 75 is shown as "75.0 W".
   */
  private static final NumberFormat pwrusageFormatter			= new DecimalFormat("0.0' W'");
  

  public PowerUsage(MBeanInfo mbi) {
    super(mbi);
  }

  public String getAvailable() {
    return pwrusageFormatter.format(this.available_watts);
  }
  

  public String getCurrent() {
    return pwrusageFormatter.format(this.current_watts);
  }
  
  public String getTheoretical() {
    return pwrusageFormatter.format(this.theoretical_watts);
  }
  
  public AxxEnum getRecalculate( ) {
	return new AxxEnum( ENUM_RECALC, getContainerId() ); 
  }
	  
  public void setRecalculate( AxxEnum val ) {
	if( val.value() == DO_RECALC ) {
		recalculate();
	}
  }
  
  /**
   * The flag is checked and set under the lock, so two callers cannot schedule two passes; while a
   * pass is pending, further calls do nothing. recalcThread must already exist, so onCreate has to
   * run first.
   */
  public synchronized void recalculate() {
    if( !recalcThread.isRunning() ) {
    	if( log.isDebugEnabled() ) log.debug("recalculate power usage:"+getId().getResourceId() );
    	recalcThread.setIsRunning( true );
		threadPoool.invokeLater( recalcThread, 15000L );
    }
  }
  
  public void onCreate() {
    super.onCreate();
    recalcThread = new RecalThread();
    recalculate();
  }

  
  /**
   * Clearing the flag makes a pass still waiting in the pool return without doing anything; a pass
   * that has already started is not stopped.
   */
  public void onDelete() {
    recalcThread.setIsRunning(false);
    super.onDelete();
  }

  /**
   * The module type that an inventory part number names, or null for no part number or none of
   * the known ones.
   */
  private static Integer typeOfPartNumber( String pnr ) {
  	if( pnr == null ) return null;
  	if( pnr.indexOf( PWR_V48DC_PNR ) != -1 ) return new Integer( PWR_V48DC );
  	if( pnr.indexOf( PWR_V230AC_PNR ) != -1 ) return new Integer( PWR_V230AC );
  	if( pnr.indexOf( PWR_V48DC2_PNR ) != -1 ) return new Integer( PWR_V48DC2 );
  	return null;
  }

  /**
   * Takes the lower limit of the two modules and ignores an absent one: PWR_V48DC (105) with
   * PWR_V230AC (75) gives 75, a lone PWR_V48DC2 gives 120, and no module gives 0.
   */
  private void resolveAvailablePower() {
  	Integer pwr1 = null;
  	Integer pwr2 = null;
  	// Direct reads happen only with the axxedge_1_1 feature enabled; a RemoteException leaves the
  	// module null, so the inventory fallback below is used.
  	if( resource.getFeatures( false ).isEnabled( FEATURE_AXXEDGE_1_1) == true ) {
  		try {
  			pwr1 = (Integer)resource.getAttribute( moid, ATTR_PWR1, true );
  		} catch( RemoteException re ) {}
  		try {
  			pwr2 = (Integer)resource.getAttribute( moid, ATTR_PWR2, true );
  		} catch( RemoteException re ) {}
  	}
  	// For each module whose direct read gave no value, the type is taken from the inventory part
  	// number string, checked in the order "-06", "-25", "-XX".
  	if( pwr1 == null ) pwr1 = typeOfPartNumber( (String)resource.getAttribute( moid, ATTR_PWRINV1, true ) );
  	if( pwr2 == null ) pwr2 = typeOfPartNumber( (String)resource.getAttribute( moid, ATTR_PWRINV2, true ) );
  	// A module still without a type is absent and counts as PWR_NONE.
  	if( pwr1 == null ) pwr1 = new Integer( PWR_NONE );
  	if( pwr2 == null ) pwr2 = new Integer( PWR_NONE );
  	int new_available = 0;
  	if( pwr1.intValue() != PWR_NONE ) {
  		switch (pwr1.intValue()) {
  			case PWR_V230AC:
  				new_available = AC_LIMIT;
  				break;
			case PWR_V48DC:
				new_available = DC_LIMIT;
				break;
			case PWR_V48DC2:
				new_available = DC_2_LIMIT;
				break;
  		}
  	}
  	if( pwr2.intValue() != PWR_NONE ) {  	
  		int pwr2_available = 0;
  		switch (pwr2.intValue()) {
  			case PWR_V230AC:
  				pwr2_available = AC_LIMIT;
  				break;
  			case PWR_V48DC:
  				pwr2_available = DC_LIMIT;
  				break;
			case PWR_V48DC2:
				pwr2_available = DC_2_LIMIT;
				break;
  		}
  		// 0 means module 1 gave no limit, so module 2's limit is taken then, or when it is lower.
  		if( new_available == 0 || pwr2_available < new_available ) {
  			new_available = pwr2_available;
  		}
  	}
	// Stored only after both modules are resolved; if an inventory read above throws, the old
	// value stays and the pass ends in RecalThread's catch.
	available_watts = new_available;
  }
  
  /**
   * Starts from the base unit's figure and adds the Current and Theoretical values of every row in
   * the table referenced by ModulePowerUsage.
   */
  private void resolvePowerUsage() {
  	double current_usage = PowerUsageUtil.getInstance().getBaseUnitConsumption();
  	double theoretical_usage = PowerUsageUtil.getInstance().getBaseUnitConsumption();
  	AttRef ref = (AttRef)defaultGetObject( "ModulePowerUsage" );
  	AxxMBTableMBean proxy = (AxxMBTableMBean)IMLookup.createProxy( ref.getMoid() );
  	MOID[] all_rows = proxy.getRows();
  	for( int i=0; i<all_rows.length; i++ ) {
	  	// A row whose read or cast throws is logged and skipped, so the totals may lack that row's
	  	// values while the base figure and the other rows still count.
	  	try {
        AttributeList list = context.getManagementServer().getAttributes( all_rows[i], new String[] {"Current", "Theoretical" } );
        Double cur = (Double)list.getValue( "Current" );
        Double teo = (Double)list.getValue( "Theoretical" );
    		current_usage += cur.doubleValue();
    		theoretical_usage += teo.doubleValue();
	  	} catch( Exception ex ) {
	  		log.warn("Unable to recalculate power ["+moid.getResourceId()+"]", ex );
	  	}
  	}
  	current_watts = current_usage;
  	theoretical_watts = theoretical_usage;
  }
  
  /**
   * The critical check comes second and so wins: with 75 W available, theoretical 90 and current
   * 70 give ALARM_WARN, and current 80 gives ALARM_CRITICAL.
   */
  private void updateAlarmState() {
  	int new_alarm_state = ALARM_NONE;
  	if( theoretical_watts > available_watts ) {
  		new_alarm_state = ALARM_WARN;
  	}
  	if( current_watts > available_watts ) {
  		new_alarm_state = ALARM_CRITICAL;
  	}
  	// When the state changes, the old active alarm is cleared before the new one is raised; going
  	// from WARN to CRITICAL sends a warning clear, then a critical raise. An unchanged state sends
  	// nothing.
  	if( current_alarm_state != ALARM_NONE && new_alarm_state != current_alarm_state ) {
  		AlarmNotification notif = createAlarm( current_alarm_state, true );
  		context.getNotificationHandler().handleNotification(notif, null);
  		// Each notification goes to both the context's notification handler and this resource's
  		// Alarms bean.
  		MOID alarm_bean = IMLookup.queryOne( new MOID( "no.dravivio.im.Alarms", "alarms", moid.getResourceId() ) );
  		AlarmsMBean proxy = (AlarmsMBean)IMLookup.createProxy( alarm_bean );
      	proxy.handleTMNNotifications( notif );
  	}
  	if( new_alarm_state != ALARM_NONE && new_alarm_state != current_alarm_state ) {
  		AlarmNotification notif = createAlarm( new_alarm_state, false );
  		context.getNotificationHandler().handleNotification(notif, null);
  		MOID alarm_bean = IMLookup.queryOne( new MOID( "no.dravivio.im.Alarms", "alarms", moid.getResourceId() ) );
  		AlarmsMBean proxy = (AlarmsMBean)IMLookup.createProxy( alarm_bean );
      	proxy.handleTMNNotifications( notif );
  	}
  	current_alarm_state = new_alarm_state;
  }
  
  /**
   * Any state other than ALARM_WARN gets the critical texts; a clear keeps the identity of the
   * alarm it ends and changes only the severity.
   */
  private AlarmNotification createAlarm( int alarm_state, boolean cleared ) {
  	String alarmId = ( alarm_state == ALARM_WARN ?  "5.1.2" : "5.1.3" );
  	String alarmTxt = ( alarm_state == ALARM_WARN ? "Power consumption threshold crossed (potential consumption)" : "Power consumption threshold crossed (operational consumption)" );
  	String probCause = ( alarm_state == ALARM_WARN ? "pwrPpc" : "pwrOpc" );
  	String probCQ = ( alarm_state == ALARM_WARN ? "Potential power consumption exceeds available power" : "Operational power consumption exceeds available power" );
  	Severity severe = ( alarm_state == ALARM_WARN ? Severity.SEVERITY_WARNING : Severity.SEVERITY_CRITICAL );
  	if( cleared == true ) severe = Severity.SEVERITY_CLEARED;

    MOID myNE = IMLookup.getNeMoid( moid );
    AlarmNotification notif = AlarmNotificationFactory.createNotification( myNE, SequenceNumberGenerator.getInstance().getSequnceNumber() );
    notif.setMeMoid( myNE );
    notif.setAdditionalText( alarmTxt );
    notif.setAlarmId( alarmId );
    notif.setAlarmType("tmn");
    notif.setClearable( true );
    notif.setDefinedAggregation( moid );
    notif.setNeTimeStamp( System.currentTimeMillis() );
    notif.setEmsTimeStamp( System.currentTimeMillis() );
    notif.setProbableCause( probCause );
    notif.setProbCauseQual( probCQ );
    notif.setSeverity( severe );
    return notif;
  }  
  /**
   * Runs only while its flag is set; available power is resolved before usage because
   * updateAlarmState compares both.
   */
  class RecalThread implements Runnable {
    private boolean	isRunning = false;

    public void run() {
		if( isRunning == true ) {
			try {
			  if( log.isDebugEnabled() ) log.debug("Recalculating PowerUsage thread:"+getId().getResourceId() );
			  resolveAvailablePower();
			  resolvePowerUsage();
			  updateAlarmState();
			} catch( EquipmentCommunicationException ecex ) {
				log.debug("RecalThread. Unable to update power info.["+moid.getResourceId()+"]", ecex );
			} catch( Exception ex ) {
				log.warn("RecalThread. Unable to update power info.["+moid.getResourceId()+"]", ex );
			} finally {
				isRunning = false;
			}
		}
    }
	public void setIsRunning( boolean running ) {
	  isRunning = running;
	}
	public boolean isRunning() {
	  return isRunning;
	}
  }

}
