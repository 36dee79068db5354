/*
 * Connects the software-download framework to a management-application object on a network element
 * (NE), reached through a management server. getSoftware builds a one-entry software list from the
 * object's SwProduct and SwVersion attributes. It then either reports status once or registers the
 * module with StatusPollingThread. startDownload starts the file-transfer service, registers the
 * download to get credentials, invokes "download" on the object and adds polling. cancelDownload
 * stops polling, drops the registered key pair and invokes "cancel" when the status allows it.
 * readNeStatus turns the Progress, Status and DownloadTime attributes into an SWDLStatus and
 * caches the last good read. Filtered notifications fill the last_dl_event and last_err_event
 * texts, which SWDLStatus.getInfoTxt shows and clears depending on state.
 */
package no.dravivio.bs.swdl.module;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public class AXXMETROMgtAppDestination extends AbstractDestination implements NotificationListener
{
  protected Logger      log = Logger.getLogger();

  /**
   * Shared by all instances and by every SWDLStatus; SimpleDateFormat is not thread-safe, so
   * downloadTime formats inside a block synchronized on it. The pattern comes from the
   * "gui.dateformat" setting, with the shown default.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat(Env.getInstance().getString("gui.dateformat","yyyy/MM/dd HH:mm:ss"));

  protected static final String CLASS_IPADDR   = "no.dravivio.im.common.IPAddress";
  protected static final String CLASS_DEVICE   = "no.dravivio.im.AXXMETRO.device.Device";
  protected static final String CLASS_MGTAPP   = "no.dravivio.im.AXXMETRO.device.ManagementSoftware";
  protected static final String CLASS_DATE     = "java.util.Date";
  protected static final String CLASS_INTEGER  = "java.lang.Integer";
  protected static final String CLASS_STRING   = "java.lang.String";

  protected static final String METHOD_DOWNLOAD = "download";
  protected static final String METHOD_CANCEL   = "cancel";

  protected static final String ATTR_MGTAPP      = "ManagementSoftware";
  protected static final String ATTR_CURRENT_DL  = "CurrentManagementSoftwareOperation";
  protected static final String ATTR_SW_PRODUCT  = "SwProduct";
  protected static final String ATTR_SW_VERSION  = "SwVersion";

  protected static final String ATTR_PROGRESS   = "Progress";
  protected static final String ATTR_STATUS     = "Status";
  protected static final String ATTR_CDL_DLTIME = "DownloadTime";

  protected int CURRENT_SW_OPER = 3;

  protected IDownloadStatus downloadStatus;

  protected ArrayList software;

  /**
   * 1000 * 60 * 60 = 3,600,000 ms, one hour, passed as the last argument of every addPolling call
   * in this class.
   */
  private long POLLING_TO = 1000 * 60 * 60;

  /**
   * Set on each successful readNeStatus; when the Progress/Status read returns null, this same
   * object is marked disconnected and returned instead of fresh defaults.
   */
  private SWDLStatus last_reported_nestatus = null;
  /**
   * Written by handleNotification and read by SWDLStatus.getInfoTxt, which clears both texts in
   * states 0, 7 and 10.
   */
  private String last_dl_event = "";
  private String last_err_event = "";

  public AXXMETROMgtAppDestination()
  {
    // The same string getNeSoftwareEntries tests as a prefix of SwProduct to pick a different
    // display name.
    partNumber = "45023-72";

    // Accepts only event or alarm notifications whose id is in idSet; any other notification type
    // keeps the empty id and is rejected.
    NotificationFilter filter = new NotificationFilter() {
private static final long serialVersionUID = 577897742444317737L;

      Set idSet = new HashSet();
      {
        idSet.add("1.2.40");
        idSet.add("2.1.40");
      }

      public boolean match(Notification notification)
      {

		String notifId = "";

		if (notification instanceof EventNotification)
        {
            notifId = ((EventNotification) notification).getEventId();
        }
		else if (notification instanceof AlarmNotification)
        {
          notifId = ((AlarmNotification) notification).getAlarmId();
        }

        return idSet.contains(notifId);
      }
    };

    // The listener is registered in the constructor with a null handback, so each instance
    // receives matching notifications from construction on.
    BSUtil.getInstance().getMgtService().addNotificationListener(this, filter, null);

  }

  /**
   * A refresh, or the first call, resets currentStatus, asks the stored downloadStatus to refresh
   * and rebuilds the list. Every call then reads the NE state. If no polling entry exists yet,
   * idle, finished or failed states (0, 7, 2) get a single direct feedback; any other state starts
   * polling.
   */
  public ArrayList getSoftware(boolean refresh)
  {
    if (refresh || software == null)
    {
      currentStatus = 0;
      if (downloadStatus != null)
      {
        downloadStatus.refreshStatus(null, module.getDownloadModuleId());
      }

      software = new ArrayList();
      ArrayList neEntries = getNeSoftwareEntries();
      software.addAll(neEntries);
    }

    // check for active downloads
    SWDLStatus neStatus = readNeStatus();
    currentStatus = neStatus.status;

    // should here be a polling thread?
    StatusPollingThread pollingThread = StatusPollingThread.getInstance();
    SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());

    if (statusEntry == null)
    {
      statusEntry = new SoftwareEntry();
      statusEntry.setType(11);
      statusEntry.setModuleId(module.getDownloadModuleId());

      if (currentStatus == 0 ||
          currentStatus == 7 ||
          currentStatus == 2)
      {
        if (neModule.getFileTransferService().isImplementationRunning()
            && neModule.getFileTransferService().getIsEmbeddedImplementation())
        {
        }
        getProgress(statusEntry);
        pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
      }
      else
      {
        if (log.isDebugEnabled())
        {
          log.debug("Adding polling-thread...");
        }
        pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
      }
    }

    return software;
  }

  public void initDownload(DownloadDataSet dataset)
  {
    log.debug("initDownload");
    // startDownload also falls back to Date(0) when no time is in the dataset.
    dataset.put("DownloadTime", new Date(0)); // Download now
  }

  public void startDownload(DownloadDataSet dataset, IDownloadStatus status)
  {
    FileTransferService fts = neModule.getFileTransferService();
    String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);

    SoftwareEntry se = (SoftwareEntry) dataset.get("SoftwareEntry");

    // Without an archive, the actual location is both the file sent to the NE and the name
    // registered with the transfer service. With an archive, the archive name is registered and
    // the plain location is sent.
    String fileName = se.getActualLocation();
    String archName = se.getArchive();
    if (archName == null)
    {
      archName = fileName;
    }
    else
    {
      fileName = se.getLocation();
    }

    IPAddress serip = null;
    Integer serp = null;
    String user = null;
    String serrsa = null;
    String prirsa = null;

    // get credentials for server and file-transfer-client

    if (!fts.isImplementationRunning())
    {
      // A start failure is logged and ends the download with an exception.
      try
      {
        // Starting the service here ensures accessibleServerIP and registerDownload below run
        // against a running implementation.
        fts.startImplementation();
      }
      catch (Exception ex)
      {
        log.error("Uable to start SFTP server.",ex);
        throw new AttributesOperationException(ex.getMessage());
      }
    }

    // find out server and port to use
    String serverAddress = fts.accessibleServerIP(myIf);
    // The returned address is split by AXXMETRONEModule helpers into an IP and a port, the second
    // and third download parameters.
    serip = new IPAddress(AXXMETRONEModule.extractServerIp(serverAddress));
    serp = AXXMETRONEModule.extractServerPort(serverAddress);

    // find out user authentication info
    Map keyMap = fts.registerDownload(myIf, "NR", archName);
    serrsa = new String((byte[])keyMap.get("host-key"));
    prirsa = new String((byte[])keyMap.get("private-key"));
    user = (String) keyMap.get("user-name");


    Date downloadTime = (Date) dataset.get("DownloadTime");
    if (downloadTime == null)
    {
      downloadTime = new Date(0);
    }

    // Parameters are matched to sigs by position, so both arrays must change together; the sixth
    // value is an empty string.
    Object[] prms = {fileName, serip, serp, user, serrsa, "", prirsa, downloadTime};
    String[] sigs = {CLASS_STRING, CLASS_IPADDR, CLASS_INTEGER, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_DATE};

    BSUtil bsUtil = BSUtil.getInstance();
    MOID mgtAppMoid = getMGTAPPMoid();
    try
    {
      // Polling is added only if invoke returns normally. On failure the registration is undone,
      // so no key pair stays registered for this interface.
      bsUtil.getMgtService().invoke(mgtAppMoid, METHOD_DOWNLOAD, prms, sigs);
      StatusPollingThread pollingThread = StatusPollingThread.getInstance();
      pollingThread.addPolling(se, module.getDownloadModuleId(), POLLING_TO);
    }
    catch (Exception ex)
    {
      log.error("download mgmtsw failed.", ex);
      fts.unRegisterDownload(myIf);
      throw new AttributesOperationException(ex.getMessage());
    }
    // Stored only after a successful invoke; getSoftware(true) later calls refreshStatus on it.
    this.downloadStatus = status;

  }

  /**
   * The NE state is read before anything changes, so the decision to send "cancel" uses the state
   * from before the cancel started. Interim feedback (progress -2, status 18) is sent at once,
   * reusing the existing polling entry or a fresh one.
   */
  public void cancelDownload(DownloadDataSet dataSet)
  {
    // stop polling for download progress:
    SWDLStatus neStatus = readNeStatus();

    StatusPollingThread pollingThread = StatusPollingThread.getInstance();
    SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());

    if (statusEntry != null)
    {
      pollingThread.stopPolling(statusEntry);
    }
    else
    {
      statusEntry = new SoftwareEntry();
      statusEntry.setType(11);
      statusEntry.setModuleId(module.getDownloadModuleId());
    }


    statusEntry.setProgress(-2);
    statusEntry.setStatus(18);
    statusEntry.setAdditionalStatusInfo("Cancelling current download operation....");
    pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

    // remove key-pair if one before cancelling operation, in case cancel operation fails
    String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
    neModule.getFileTransferService().unRegisterDownload(myIf);

    int _status = neStatus.status;
    // Only states 10 and 3 send "cancel" to the NE; for other states the method only refreshes and
    // reports progress. A failed invoke still pushes fresh feedback before rethrowing.
    if (_status == 10 ||
        _status == 3)
    {
      BSUtil bsUtil = BSUtil.getInstance();
      MOID mgtMoid = getMGTAPPMoid();
      Object[] prms = {};
      String[] sigs = {};

      try
      {
        bsUtil.getMgtService().invoke(mgtMoid, METHOD_CANCEL, prms, sigs);
      }
      catch (Exception ex)
      {
        log.error("cancelDownload failed.", ex);
        getProgress(statusEntry);
        pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
        throw new AttributesOperationException(ex.getMessage());
      }
    }
    getProgress(statusEntry);
    pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
  }

  public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status)
  {
    // nothing to do programmed here
  }

  /**
   * Scales NE progress to 95 percent, then adds 2 in states 3 and 10. For example, 60 gives
   * (int)57.0 = 57, then 59; 100 gives 97. States 0, 7 and 2 report -1; unknown states keep the
   * scaled value without the offset. The entry's status, text, features and, if empty, name are
   * filled in, and the next poll is set for scheduled downloads.
   */
  public int getProgress(SoftwareEntry se)
  {
    SWDLStatus neStatus = readNeStatus();

    int dlprgr = neStatus.progress;

    int prgr = (int)(dlprgr * 0.95);

    switch(neStatus.status)
    {
      case 0:
        prgr = -1;
        break;
      case 3:
      case 10:
        prgr+=2;
        break;
      case 7:
      case 2:
        prgr = -1;
        break;
      default:
        log.warn("getProgress: Unknown STATUS "+neStatus.status);
        break;
    }

    if (log.isDebugEnabled())
    {
      log.debug("returning progress ("+prgr+"%)");
    }

    // Keeps the inherited currentStatus equal to the last state read, as getSoftware does.
    currentStatus = neStatus.status;

    se.setStatus(neStatus.status);
    se.setProgress(prgr);
    String connected = "";
    if (!neStatus.connected)
    {
      connected = " (NE is rebooting)";
    }
    se.setAdditionalStatusInfo(neStatus.getInfoTxt()+connected);
    se.setFeatures(neStatus.getFeatures());
    // currentDownloadNrInfo returns "---" when no version is known; that marker is kept as is,
    // while any other value gets the "Network Release " prefix.
    if (se.getName()==null || se.getName().length()==0)
    {
      String nrName = neStatus.currentDownloadNrInfo();
      if (!"---".equals(nrName))
      {
        nrName = "Network Release "+nrName;
      }
      se.name = nrName;
    }

    long next_poll = 0;
    Date next_state_date = null;
    // Only state 10 has a next state change to wait for: its scheduled time. dlTime defaults to
    // Date(0), so here it is never null.
    switch (neStatus.status)
    {
    	case 10:
    		next_state_date = neStatus.dlTime;
    		break;

    	default:
    		break;
    }

    // The gap is measured on the NE clock, but the next poll uses the local clock. If the
    // scheduled time is more than 180,000 ms ahead, for example 10 minutes, polling resumes one
    // minute from now. Otherwise next_poll stays 0 and is passed as is.
    if (next_state_date!=null)
    {
    	Date currNeTime = neModule.getNeTime();
    	long timeToStateChange = next_state_date.getTime() - currNeTime.getTime();

    	if (timeToStateChange > 3*60000)
    	{
    		next_poll = System.currentTimeMillis() + 60000;
    	}

    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
    	pollingThread.setNextPollingTime(se, next_poll);
    }

    return prgr;
  }

  public void startUpload(SoftwareEntry entry, IDownloadStatus status)
  {

  }

  public void startUpload(DownloadDataSet ds, IDownloadStatus status)
  {
	  // NYI: Not implemented yet
  }

  public void setConfig(Env config)
  {
    // nothing to do programmed here
  }

  public Env getConfig(Env config)
  {
    // nothing to do programmed here
    return null;
  }

  public boolean restart(Date resetTime)
  {
    // nothing to do programmed here
    return false;
  }

	/**
	 * Only Command 1024 is handled, by cancelling and returning true; a missing or other id
	 * returns false, and other ids also log a warning.
	 */
	@Override
	public boolean invoke(DownloadDataSet dataset)
	{
		// check here if command refers to a MgmtAppDestination command
		Integer commandId = (Integer) dataset.get("Command");

		if (commandId!=null)
		{
			switch (commandId.intValue())
			{
				case 1024: // cancel command
					cancelDownload(dataset);
					return true;
				default:
					log.warn("invoke : Unhandled command id "+commandId);
			}
		}

		return false;
	}

	/**
	 * Starts from status 0 and progress -2 and reads Progress/Status from the
	 * management-application object, then DownloadTime from its current-operation object. Any
	 * exception is logged and the defaults are returned, with the cache unchanged. A null
	 * Progress/Status list with no cached status also yields the defaults.
	 */
	private SWDLStatus readNeStatus()
	{
    ServiceLocator locator = ServiceLocator.getInstance();
    ManagementServer mgtServer = (ManagementServer) locator.lookup("ManagementServer", true);

	  SWDLStatus retval = new SWDLStatus();

    retval.status = 0;
    retval.progress = -2;

    MOID mgtMoid = getMGTAPPMoid();
    MOID cdlMoid = getCurrentDownloadMoid(mgtMoid);

    try
    {
      // First get progress ang status...
      AttributeList statAtts = mgtServer.getAttributes(mgtMoid, new String[]{ATTR_PROGRESS, ATTR_STATUS});
      // Then get the download time
      AttributeList cdlAtts = mgtServer.getAttributes(cdlMoid, new String[]{ATTR_CDL_DLTIME});

      if (statAtts==null && last_reported_nestatus!=null) // NE is rebooting
      {
          log.warn("Box is probably booting...");
          last_reported_nestatus.connected = false;
          return last_reported_nestatus;
      }

      Object prgr = extractAttributeValue(statAtts,ATTR_PROGRESS);
      if (prgr!=null && prgr instanceof Integer)
      {
        retval.progress = ((Integer)prgr).intValue();
      }

      Object stat = extractAttributeValue(statAtts,ATTR_STATUS);
      if (stat!=null && stat instanceof AxxEnum)
      {
        // The NE enum value is mapped by AXXMETRONEModule into the SoftwareEntry status codes used
        // in the switches of this class.
        retval.status = AXXMETRONEModule.mgdlStatusToSoftwareEntryStatus(((AxxEnum) stat).value());
      }

      Object dlTime = extractAttributeValue(cdlAtts,ATTR_CDL_DLTIME);
      if (dlTime!=null && dlTime instanceof Date)
      {
        retval.dlTime = (Date) dlTime;
      }

      last_reported_nestatus = retval;
    }
    catch (Exception ex)
    {
      log.error("Unable to read 'Progress' and 'Status'",ex);
    }

		return retval;
	}

	/**
	 * Tolerates a null list or a missing attribute by returning null, so callers only need their
	 * own null and type checks.
	 */
	private Object extractAttributeValue(AttributeList list, String attName)
	{
	  if (list == null)
	  {
	    return null;
	  }
	  Attribute att = list.getAttribute(attName);
	  if (att!=null)
	  {
	    return att.getValue();
	  }

	  return null;
	}

	/**
	 * Always returns exactly one entry. An entry counts as present only when both product and
	 * version were read and the product is non-empty; otherwise a placeholder with status 0 is
	 * returned. Read failures are logged and treated as absent.
	 */
	private ArrayList getNeSoftwareEntries()
	{
    ServiceLocator locator = ServiceLocator.getInstance();
    ManagementServer mgtServer = (ManagementServer) locator.lookup("ManagementServer", true);

	  MOID mgtMoid = getMGTAPPMoid();
    AttributeList swAttList = null;
    if (mgtMoid != null)
    {
      try
      {
        String[] swAtts = {ATTR_SW_PRODUCT, ATTR_SW_VERSION};
        swAttList = mgtServer.getAttributes(mgtMoid, swAtts);
      }
      catch (Exception ex)
      {
        log.error("Unable to read 'SwProduct' and 'SwVersion",ex);
      }
    }

    String softwareName = (String) extractAttributeValue(swAttList,ATTR_SW_PRODUCT);
    String softwareVersion = (String) extractAttributeValue(swAttList,ATTR_SW_VERSION);
    boolean hasEntry = true;
    if (softwareName==null || softwareVersion==null)
    {
      hasEntry = false;
    }
    else
    {
      hasEntry = softwareName.length()!=0;
    }

		ArrayList holder = new ArrayList();
		SoftwareEntry se = new SoftwareEntry();
		se.setType(0);
		if (hasEntry)
		{
      String visibleSwName = "Management Application ("+softwareName+")";
      // Products whose name starts with the partNumber value get a fixed display name instead of
      // the generic one.
      if (softwareName.startsWith("45023-72"))
      {
        visibleSwName = "CTC Launcher pages (15365)";
      }
		  se.setName(visibleSwName);
			se.setVersion(softwareVersion);
			se.setLocation("On equipment");
			se.setStatus(1);
		}
		else
		{
			se.setName("(no file present)");
			se.setVersion("---");
			se.setLocation("---");
			se.setStatus(0);
		}
		holder.add(se);

		return holder;
	}

	/**
	 * First queries for objects of the management-software class under this NE and uses the result
	 * if there is exactly one. Otherwise it looks for exactly one Device and follows its
	 * ManagementSoftware reference. Any other count, a missing reference or an exception yields
	 * null.
	 */
	private MOID getMGTAPPMoid()
	{
		BSUtil mgtUtil = BSUtil.getInstance();

		try
		{
			MOID swMoidGhost = new MOID(CLASS_MGTAPP, null, ne.getResourceId());
			MOIDList list = mgtUtil.getMgtService().queryMBeans(swMoidGhost);
			if (list.size() == 1)
			{
				return list.getMOID(0);
			}
			else
			{
				MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
				MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
				if (dlist.size() != 1) return null;

				deviceMoid = dlist.getMOID(0);
				AttRef sw = (AttRef) mgtUtil.getAttribute(deviceMoid, ATTR_MGTAPP);
				if (sw == null) return null;

				return sw.getMoid();
			}
		}
		catch (Exception ex)
		{
			log.error("Unable to get the MGTAPP MOID",ex);
		}

		return null;
	}

	/**
	 * Follows the CurrentManagementSoftwareOperation reference of the given object; returns null
	 * if the reference is missing or reading fails.
	 */
	private MOID getCurrentDownloadMoid(MOID swdlMoid)
	{
		try
		{
			BSUtil mgtUtil = BSUtil.getInstance();
			AttRef cdl = (AttRef) mgtUtil.getAttribute(swdlMoid, ATTR_CURRENT_DL);
			if (cdl == null) return null;

			return cdl.getMoid();
		}
		catch (Exception ex)
		{
			log.error("Unable to get the CurrentDownload MOID",ex);
		}

		return null;
	}

  /**
   * Only event 2.1.40 updates last_dl_event, wrapped as " (text)" for appending in state 3. Any
   * alarm that passed the filter replaces last_err_event with its raw text, which state 2 shows.
   * Other events are ignored.
   */
  public void handleNotification(Notification notification,Object handback)
  {
    if (notification instanceof EventNotification)
    {
      EventNotification en = (EventNotification) notification;
      if ("2.1.40".equals(en.getEventId()))
      {
        last_dl_event = " ("+translate(en.getAdditionalText())+")";
      }
    }
    else if (notification instanceof AlarmNotification)
    {
      last_err_event = notification.getAdditionalText();
    }
  }

  /**
   * Batch delivery goes through handleNotification in list order, so the last matching
   * notification wins.
   */
  public void handleNotifications(List notifications,Object handback)
  {
    Iterator iter = notifications.iterator();
    while (iter.hasNext())
    {
      handleNotification((Notification)iter.next(), handback);
    }
  }

  private String translate(String evtTxt)
  {
    // for now, just return; localization to be implemented...
    return evtTxt;
  }

	/**
	 * An inner class, so getInfoTxt and getFeatures can clear the outer notification texts and use
	 * the outer log. readNeStatus writes its private fields directly.
	 */
	public class SWDLStatus
	{
	  private int status   = 0;
	  private int progress = 0;
	  private String nrVersion = null;
	  private Date dlTime = new Date(0);
	  private boolean connected = true;

	  public SWDLStatus()
	  {
	  }

	  /**
	   * Returns the status text shown to the user; getProgress calls it for each status update. It
	   * has side effects: states 0, 7 and 10 clear the stored notification texts, so an old
	   * warning or error does not carry into a new operation.
	   */
	  public String getInfoTxt()
	  {
	    switch (status)
	    {
	      case 0:
	        // reset extra-info for warning and error's when delivering progress
	    	last_dl_event = "";
          	last_err_event = "";
	        return "Ready for download";
	      case 3:
	        // In state 3, progress 100 means the transfer itself is done, while the following copy
	        // step keeps the operation active.
	        if (progress == 100)
	        {
	          return "Download completed. Copying files to standby AGG.";
	        }
	        else
	        {
	        	return "Downloading software"+last_dl_event;
	        }
	      case 7:
	        // reset extra-info for warning and error's when delivering progress
	        last_dl_event = "";
	        last_err_event = "";
	        return "Download completed successfully.";
	      case 2:
	        if ("".equals(last_err_event))
	        {
	          return "Check alarm log for additional information!";
	        }
	        else
	        {
	          return last_err_event+" (Check alarm log for additional information!)";
	        }

	      case 10:
		        // reset extra-info for warning and error's when delivering progress
		        last_dl_event = "";
		        last_err_event = "";
		        return "Awaiting download. "+downloadTime();

	      default:
	          log.warn("SWDLStatus.getInfoTxt() : State handled "+status+".");
	          return "";
	    }
	  }

	  /**
	   * A zero dlTime, the default and the "download now" value, gives an empty string, so no
	   * schedule is shown.
	   */
	  private String downloadTime()
	  {
		  if (dlTime.getTime()!=0)
		  {
			  synchronized (dateFormat)
			  {
				  return "Scheduled to "+dateFormat.format(dlTime)+" (NE Time)";
			  }
		  }
		  else
		  {
			  return "";
		  }
	  }

	  private String currentDownloadNrInfo()
	  {
	    if (nrVersion!=null && nrVersion.length()>0)
	    {
	      return nrVersion;
	    }

	    return "---";
	  }

    /**
     * States 10 and 17 return 1024, the same value invoke treats as the cancel command; listed and
     * unknown states return 0, and unknown states also log a warning.
     */
    public int getFeatures()
    {
	    switch (status)
	    {
	      case 0:
	      case 7:
	      case 3:
	      case 2:
        return 0;
	      case 10:
	      case 17:
        return 1024;
	      default:
	          log.warn("SWDLStatus.getFeatures() : State not handled "+status+".");
	          return 0;

	    }

    }
	}

}
