/*
 * Once licensed, subscribes to alarm (type 7) and event (type 9) notifications from the client
 * notification handler and runs every enabled Command whose filter matches. Each notification
 * becomes a NotificationRunnable queued on threadPool, so command execution happens off the
 * delivering thread. Commands live in cmdMap keyed by configuration MOID and are kept in step with
 * Configuration objects through addConfig, updateConfig and deleteConfig, all under the cmdMap
 * lock. Without a license, onCreate removes the gateway relation and waits for handleMsg to create
 * the relation and call init later.
 */
package no.dravivio.im.common.notifgw;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.lm.LicenseListener;
import no.dravivio.common.lm.LicenseMessage;
import no.dravivio.common.lm.LicenseService;
import no.dravivio.common.thread.ThreadPool;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.AlarmExprFilter;
import no.dravivio.im.common.EventExprFilter;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.relation.RelationService;

/**
 * This class is responsible for maintaining a 1-n relationship between notifications 
 * and commands to be executed for notifications. All commands need to have a flag
 * denoting whether the command is enabled or not.
 */
public class NotificationGw extends DefaultDynamicMBean implements NotificationGwMBean,LicenseListener
{
    /**
     * Public because Command writes its execution logs through this same logger.
     */
    public static Logger        log                 = Logger.getLogger();
    private static final String LICENSEKEY          = "alarmgw_1.0";
    private static final MOID	  GATEWAYS 		        = new MOID("no.dravivio.im.common.Gateways","Gateways",new RID("DBResource"));	
    /**
     * The check below uses <=, so with 1000 tasks pending one more is still accepted; a new
     * notification is dropped, with a warning, only once more than 1000 are pending.
     */
    private static final int		MAX_QUEUE_SIZE			= 1000;
    private static final String RELID					      = "Gateways<->NotificationGateway";
    private final ThreadPool    threadPool          = new ThreadPool("NotificationGateway", 1, true);
    /**
     * Maps configuration MOID to Command; every read and write is done inside
     * synchronized(cmdMap).
     */
    private final Map           cmdMap              = new HashMap();
    /**
     * Copy of cmdMap.size(), written inside the lock and read without it by handleNotification.
     */
    private volatile int        cmdSize             = 0;

    /**
     * Constructor for NotificationGw 
     * @param info
     */
    public NotificationGw(MBeanInfo info)
    {
        super(info);
 
    }
    
    /**
     * Starts the gateway if licensed, otherwise removes its relation and waits for a license
     */
    public void onCreate()
    {
      super.onCreate();
      try {
    	  ServiceLocator   locator = ServiceLocator.getInstance();
    	  // If the lookup returns null, isLicensed throws a NullPointerException, which the catch
    	  // below logs.
    	  LicenseService   service = (LicenseService)locator.lookup("LicenseManager",false);
    	  if ( service.isLicensed(LICENSEKEY)) {
 	  		 // The relation is created before init so it exists before notifications start
 	  		 // flowing.
 	  		 createRelation();
 	  		 init();
    	  } else {
    		  // Finds relations referencing GATEWAYS and removes only the first whose id equals
    		  // RELID, wrapped as a single-entry map for removeRelation.
    		  RelationService 	    relService = context.getRelationService();
    		  Map 						    rels = relService.findReferencingRelations(GATEWAYS,null,null);
    		  Map									rel = null;
    		  if ( rels.size()>0 ){
    		    Iterator iter = rels.entrySet().iterator();
    		    while ( iter.hasNext()) {
    		      Map.Entry entry = (Map.Entry)iter.next();
  		  				String relId = (String)entry.getKey();
    		      if ( relId.equals(RELID)) {
    		        rel =  new HashMap();
    		        rel.put(entry.getKey(),entry.getValue());
    		      	break;
    		      }
    		    }
    		    if ( rel!=null ) relService.removeRelation(rel);
      		}
    		  // Add listener for new license
      		service.addLicenseListener(this);
    	  }
      } catch (Exception e) {
        // Failures from init or the license check are logged and swallowed, so onCreate always
        // goes on to register the shutdown listener.
        log.error("Error during initialising of Notification Gateway", e);
      }
      
      // Registered whether or not the gateway was licensed, so the pool is stopped on resource
      // shutdown in both cases.
      resource.addShutdownListener(new ShutdownListener() {
			public void shutdown(ManagedResource managedResource) {
      		threadPool.stop();
			}
      });
    }
    
    /**
     * Registers the shutdown handler, loads the configuration and only then starts listening for
     * alarms and events.
     */
    private void init()
    {
      NotificationHandler nh = context.getNotificationHandler();
      // type id 24 is a shutdown notification
      nh.addNotificationListener(new ShutdownHandler(), new TypeFilter(24), null);
      // Load configuration
      loadConfig();
       // Listen for Alarms (7) and Events (9)
      TypeFilter filter = new TypeFilter(7);
      filter.addType(9);
      NotificationHandler chdl = getClientNotificatonHandler();
      chdl.addNotificationListener(this, filter, null);
    }
    
    private void createRelation()
    {
    	RelationService relService = context.getRelationService();
  		if ( relService != null )
  		{
    		try {
    			// Any failure is ignored so that init can still run after this call.
    			relService.createRelation(RELID,"AXXRelation","parent", GATEWAYS, "child", getId());
    		} catch (Exception e) {}
  		}
    }
    
    public synchronized boolean handleMsg(LicenseMessage msg)
    {
      boolean remove = false;
      // Returns true only for this gateway's feature with command 0, after the relation is created
      // and init has run; other messages change nothing.
      if ( msg.getFeature().equals(LICENSEKEY) && msg.getCommand()==0){
     	  createRelation();
   		  init();
   		  remove = true;
      }
      
      return remove;
    }
        
    private class ShutdownHandler implements NotificationListener
    {   
      public synchronized void handleNotification(Notification notification,	Object handback)
      {
        // A type 24 notification stops the pool, so no further queued notifications are processed.
        threadPool.stop();
      }
      
      public void handleNotifications(List notifications,	Object handback)
      {
      	Iterator iter = notifications.iterator();
      	while ( iter.hasNext())
          handleNotification((Notification)iter.next(),handback);
      }
    }

    /**
     * Implements the notification listener interface
     */
    public void handleNotification(Notification notification, Object handback)
    {
      // With no commands configured, notifications are discarded without touching the pool.
      if ( cmdSize>0 )
      {
        int queueSize = threadPool.getRunnableCount();
        if ( queueSize <= MAX_QUEUE_SIZE )
          threadPool.invokeLater(new NotificationRunnable(notification));
        else
          log.warn("Notification Gateway could not process notification due to buffer overflow. Buffer is greater than " + MAX_QUEUE_SIZE );
      }
    }
    
    /**
     * Implements the notification listener interface
     */
    public void handleNotifications(List notifications, Object handback)
    {
    	for ( Iterator it=notifications.iterator(); it.hasNext();)
        handleNotification((Notification)it.next(),handback);
    }
    
    /**
     * Attributes are fetched before taking the lock; any exception, including a missing working
     * directory, is rethrown as an OperationException carrying only its message.
     */
    public void addConfig(MOID configID) throws OperationException 
    {
        try {
        	AttributeList atts = context.getManagementServer().getAttributes (configID,new String[] {"Id","Enabled","AlarmFilter","EventFilter","ExecutableCommand","ParameterFormat","WorkingDirectory","BlockAlarms","BlockEvents"});
        	synchronized(cmdMap)
        	{
        		Command command = new Command(configID);
        		setAttributes(command, atts);	
        		// A second add for the same MOID replaces the earlier Command.
        		cmdMap.put(configID, command);
        		cmdSize = cmdMap.size();
        	}
        } catch (Exception e) {
            throw new OperationException(e.getMessage(), getId());
        }
    }
    
    public void deleteConfig(MOID configID) throws OperationException 
    {
    	synchronized(cmdMap)
    	{
    		// Removing an unknown MOID is a no-op.
    		cmdMap.remove(configID);
    		cmdSize = cmdMap.size();
    	}
    }
    
    public void updateConfig(MOID configID, AttributeList atts) throws OperationException 
    {
        try 
        {
        	synchronized(cmdMap)
        	{
        		Command command = (Command)cmdMap.get(configID);
        		if ( command != null )
        		{
        			// Only attributes present in atts change; resetting the counter makes Command
        			// log the full command line again on its next run.
        			setAttributes(command,atts);
        			command.setNumberOfTimesExecuted(0);
        		}
        	}
        } catch (Exception e) {
            throw new OperationException(e.getMessage(), getId());
        }        
    }
    
    
    /**
     * A task, which will process the notifications
     */
    private class NotificationRunnable implements Runnable
    {
        private Notification      notification = null; 
                
        public NotificationRunnable(Notification notification)
        {
            this.notification   = notification;
        }
        
        public void run()
        {
        	// The lock is held across every matching command's execution, so configuration changes
        	// wait until the notification has been handled by all commands.
        	synchronized(cmdMap)
        	{
        		for (Iterator it = cmdMap.values().iterator();it.hasNext();) 
        		{
        			Command   command = (Command)it.next();
        			try 
        			{
        				if ( command.isEnabled() && command.match(notification) )
        				{
        					command.execute(notification);
        				}
        			} catch (Exception e) {
        				// One command's failure is logged and the loop continues with the
        				// remaining commands.
        				log.error("Could not execute configured command in Notification Gateway. " + command.toString(),e);
        			}
        		}
        	}
            // Drops the reference so the notification can be collected while the runnable object
            // lingers.
            notification = null;
        }
    }
       
    private void setAttributes(Command command, AttributeList atts) throws ParseException
    {
		// Each attribute is applied only when present; a null value keeps the command's current
		// setting.
		Boolean enabled = (Boolean)atts.getValue("Enabled");
		if ( enabled != null )
			command.setEnabled(enabled);
		
		AlarmExprFilter alarmExprFilter = (AlarmExprFilter)atts.getValue("AlarmFilter");
		if ( alarmExprFilter != null )
		{
			String alarmExprStr = alarmExprFilter.getExprString();
			// Both filters are rebuilt from their expression strings, so the command holds
			// NotExprFilter instances rather than the objects read from the attributes.
			NotificationFilter alarmFilter = new NotExprFilter(alarmExprStr);
			command.setAlarmFilter(alarmFilter);
		}
		
		EventExprFilter eventExprFilter = (EventExprFilter)atts.getValue("EventFilter");
		if ( eventExprFilter != null )
		{
			String eventExprStr = eventExprFilter.getExprString();
			NotificationFilter eventFilter = new NotExprFilter(eventExprStr);
			command.setEventFilter(eventFilter);
		}
		
		Boolean blockAlarms = (Boolean)atts.getValue("BlockAlarms");
		if ( blockAlarms != null )
			command.setBlockAlarms(blockAlarms);
		
		Boolean blockEvents = (Boolean)atts.getValue("BlockEvents");
		if ( blockEvents != null )
			command.setBlockEvents(blockEvents);
		
		String exeCommand = (String)atts.getValue("ExecutableCommand");
		if ( exeCommand != null )
			command.setExecuteableCommand(exeCommand);
		
		String workingDirectory = (String)atts.getValue("WorkingDirectory");
		if ( workingDirectory != null )
		{
		  File wDir = null;
		  // An empty string clears the directory, letting Runtime.exec use the current process
		  // directory.
		  if (workingDirectory.equals("")) {
				wDir = null;
		  } else { 
		    wDir = new File(workingDirectory);
			  if ( !wDir.exists() )
			  {
			    // Thrown after enabled, filters, block flags and command text are already applied;
			    // ParameterFormat below is then left unchanged.
			    throw new OperationException("Working directory does not exists");
			  }
		  }
		  command.setWorkingDirectory(wDir);
    }
		
		// Command treats value 0 as CSV and 1 as XML output.
		AxxEnum paramFormat = (AxxEnum)atts.getValue("ParameterFormat");
		if ( paramFormat != null ) 
		  command.setParameterFormat(paramFormat);
    }
    
    /**
     * Reads the configuration table and polls for corresponding references
     */
    private void loadConfig()
    {
    	try {
	        ManagementServer server = context.getManagementServer();
	        AttRef attRef = (AttRef)server.getAttribute(getId(), "Configuration");
	        // Reads the Configuration attribute as a reference to the table MBean and reads its
	        // rows through a proxy; the rows are not used here, and errors are only logged.
	        AxxMBTableMBean configTbl = (AxxMBTableMBean)MBeanProxy.createInstance(attRef.getMoid(),server);
	        configTbl.getRows();    	}
        catch (Exception e)
        {
           NotificationGw.log.error("Could not load Notification Gateway configuration",e);
        }
    }
    
    /**
     * Retrieve the notification handler to be used to dispatch notifications remotely
     * @return NotificationHandler      Dispatch handler
     */
    private NotificationHandler getClientNotificatonHandler()
    {
      ServiceLocator       locator = ServiceLocator.getInstance();
      NotificationHandler clientHandler = (NotificationHandler)locator.lookup("ClientNotificationHandler",true);
      if ( clientHandler == null )
      {
        // Propagates out of init, so onCreate logs it and handleMsg passes it to its caller.
        throw new OperationException("Could not obtain reference to ClientNotificationHandler");
  	  }
  	  return clientHandler;
  	}
}
