/*
 * Runs CDB backup, restore and erase on one NE through the management service, and reports their
 * state to the status polling thread. Backup and restore first start the file transfer service if
 * needed and register a transfer to get a user and keys. They then invoke the matching method on
 * the NE's CDB managed object with a seven-argument list, and hand a status entry to the polling
 * thread. readNeStatus reads status in one batch from the CDB object and its current-operation
 * object; getSoftware, getProgress and the operations all use it. The last full reading is kept,
 * so a later failed read can fall back on it. getProgress turns a reading into a percentage, text
 * and feature value on a SoftwareEntry.
 */
package no.dravivio.bs.swdl.module;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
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
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * Uses module, neModule, ne and currentStatus without declaring them, so they come from
 * AbstractDestination.
 */
public class AXXMETROConfigDestination extends AbstractDestination
{
    /**
     * Instance logger, also used by the inner CDBStatus class through its enclosing instance.
     */
    protected Logger  log               = Logger.getLogger();
    
    /**
     * Shared by all instances and used only in CDBStatus.timeStamp. The pattern comes from the
     * gui.dateformat setting, with the given pattern as the default. SimpleDateFormat keeps
     * mutable state, so each format call is wrapped in a synchronized block.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            Env.getInstance().getString("gui.dateformat",
                                        "yyyy/MM/dd HH:mm:ss"));

    /**
     * Cached one-element list built by getSoftware. It is null until the first call and replaced
     * on each refresh.
     */
    private java.util.ArrayList software;
    private IDownloadStatus downloadStatus;

    /**
     * Attribute names read together in readNeStatus. Progress, status and the three times come
     * from the CDB object, and operation type and file name from the object referenced by
     * CurrentCDBOperation.
     */
    private final static String ATTR_STATUS = "Status";
    private final static String ATTR_PROGRESS = "Progress";
    private final static String ATTR_LAST_BACKUP = "LastBackUpTime";
    private final static String ATTR_LAST_RESTORE = "LastRestoreTime";
    private final static String ATTR_LAST_STATUS = "StatusTimestamp";
    private final static String ATTR_CURRENT_CDBO = "CurrentCDBOperation";
    private final static String ATTR_CURR_OPERATION = "OperationType";
    private final static String ATTR_CURR_FILENAME = "FileName";
    
    /**
     * Operation names invoked on the CDB managed object. Backup and restore take the
     * seven-argument list; erase takes none.
     */
    private final static String METHOD_CFG_BACKUP = "configBackUp";
    private final static String METHOD_CFG_RESTORE = "configRestore";
    private final static String METHOD_CFG_ERASE = "eraseCdbLimited";
    
    /**
     * Last status read in full. readNeStatus returns it, marked disconnected, when a batch read
     * gives no result. It also checks its status to report a return to 0 after 13 as 7. Null until
     * the first complete read.
     */
    private CDBStatus last_reported_nestatus = null;

    /**
     * Reads the command id from the Command key. Only 16384 is handled: it runs eraseCDB and
     * returns true. A missing id or any other value returns false, and exceptions from eraseCDB
     * reach the caller.
     */
    public boolean invoke(DownloadDataSet dataset)
    {
        Integer commandId = (Integer) dataset.get("Command");
        if (commandId == null)
        {
            return false;
        }

        switch (commandId.intValue())
        {
        case 16384:
            eraseCDB(dataset);
            return true;

        default:
            log.warn("invoke : Unhandled command id " + commandId);
        }

        return false;

    }
    
    /**
     * This method creates one SoftwareEntry that is a pointer to the filestore
     * for all configuration files.
     * 
     * @return The set of software entries
     */
    public ArrayList getSoftware(boolean refresh)
    {
        // The entry list is rebuilt only on the first call or on refresh, which also resets
        // currentStatus and refreshes any download status. The status read and polling set-up
        // below run on every call.
        if (refresh || software == null)
        {
            currentStatus = 0;
            
            if (downloadStatus != null)
            {
                downloadStatus.refreshStatus(null, module);
            }

            // Create the ArrayList
            software = new ArrayList();

            // The single entry stands for the whole configuration store on the equipment, with
            // fixed type, status, name and location.
            SoftwareEntry sm = new SoftwareEntry();
            sm.setType(10);
            sm.setVersion("");
            sm.setStatus(1);
            sm.setName("Configuration");
            sm.setLocation("On equipment");

            software.add(sm);
        }

        
        // fetch new status info:
        CDBStatus neStatus = readNeStatus();
        // readNeStatus never returns null, so a failed read with no earlier reading gives status 0
        // here.
        currentStatus = neStatus.status;
        
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        // An existing polling entry for this module means polling is already under way, so nothing
        // more is done.
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId() );
        if ( statusEntry == null )
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType( 11 );
            statusEntry.setModuleId( module.getDownloadModuleId() );
            statusEntry.setStatus( 1 );
            // Polling starts only for a status other than 0, 2 or 7. For those three, a one-off
            // getProgress fills the entry and directFeedback pushes it once. getProgress reads the
            // NE again, so the pushed status can differ from currentStatus.
            if (
                    // if currently restoring/backing up
                   (currentStatus != 0
                   && currentStatus != 7 
                   && currentStatus != 2  )
                )
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug( "Adding polling-thread..." );
                }
                pollingThread.addPolling( statusEntry, module.getDownloadModuleId() );
            }
            else
            {
                // singular call:
                getProgress(statusEntry);
                pollingThread.directFeedback( module.getDownloadModuleId(), statusEntry );
            }
        }

        return software;
    }
 
    public void startDownload(SoftwareEntry entry, Date resetTime,
                              boolean switchBank, IDownloadStatus status)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "startDownload, old version called (" + getClass().getName() + ")" );
        }
    }

    public void initDownload(DownloadDataSet dataSet)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "initDownload called (" + getClass().getName() + ")" );
        }
    }

    /**
     * Starts a restore of the file named by the entry's location. Failures before the try block,
     * such as from verifyFtsRunning or the transfer registration, reach the caller as they are.
     * Only errors from the feedback, the invoke or the polling set-up are logged and rewrapped as
     * AttributesOperationException.
     */
    public void startDownload(DownloadDataSet dataset, IDownloadStatus status)
    {
        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();
        SoftwareEntry se = (SoftwareEntry) dataset.get( "SoftwareEntry" );
        String fileName = se.getLocation();
        
        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;
        
        verifyFtsRunning( fts );
        
        // Get the server ip and port
        String myIf = NetworkUtil.getLocalAddress( ne.getResourceId().getId(), 80 );
        // The local address used to reach the NE, found with 80 as the port argument, selects the
        // server address that the transfer service reports as reachable. AXXMETRONEModule then
        // splits the IP and port out of it.
        String serverAddress = fts.accessibleServerIP( myIf );
        serip = new IPAddress( AXXMETRONEModule.extractServerIp( serverAddress ) );
        serp = AXXMETRONEModule.extractServerPort( serverAddress );

        // ask fts to add user and get rsa-keys
        Map keyMap = fts.registerDownload( ne.getResourceId().getId(), "CDB", fileName );

        // Keys arrive as byte arrays and become Strings in the platform default charset.
        serrsa = new String( (byte[]) keyMap.get( "host-key" ) );
        prirsa = new String( (byte[]) keyMap.get( "private-key" ) );
        user = (String) keyMap.get( "user-name" );
        
        // The argument order must match sigs entry for entry: file name, server IP, port, user,
        // host key, an empty string, private key.
        Object[] prms = new Object[]
        { fileName, serip, serp, user, serrsa, "", prirsa };

        String[] sigs = new String[]
        { "java.lang.String", "no.dravivio.im.common.IPAddress",
                "java.lang.Integer", "java.lang.String", "java.lang.String",
                "java.lang.String", "java.lang.String" };

        MOID cdbMoid = getCDBMoid();
        
       
        // Execute configRestore:
        try
        {
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            // The entry is pushed as status 3 with progress 10 before the restore call, so the
            // caller sees the transfer start at once. Polling is added only after invoke returns,
            // so a failed invoke adds no poller.
            se.setStatus(3);
            se.setAdditionalStatusInfo("Transferring CDB to be restored...");
            se.setProgress(10);
            pollingThread.directFeedback( module.getDownloadModuleId(), se );
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_RESTORE, prms, sigs);
            pollingThread.addPolling( se, module.getDownloadModuleId() );
        }
        catch (Exception ex)
        {
            log.error("startDownload failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
        

    }

    public void cancelDownload(DownloadDataSet dataSet)
    {
        log.warn("cancelDownload should not be called...");
    }

    /**
     * Reads the NE again and maps its status and progress to a percentage. It writes status,
     * progress, text, features and, if empty, the name into se, and also updates currentStatus.
     */
    public int getProgress(SoftwareEntry se)
    {
        CDBStatus neStatus = readNeStatus();
        int prgr;
        int dlprgr = neStatus.progress;
        
        // Raw progress is scaled to 70 percent and then offset by state. For example, progress 50
        // in state 10 gives 35 + 10 = 45, and progress 100 in state 13 gives 70 + 20 = 90. States
        // 0, 2 and 7 replace the value with -1, 100 and 100. Unlisted states keep the bare scaled
        // value.
        prgr = (int)(dlprgr * 0.7);
        
        switch (neStatus.status)
        {
            case 0:
                prgr = -1;
                break;
            case 2:
                prgr = 100;
                break;
            case 10:
                prgr += 10;
                break;
            case 7:
                prgr = 100;
                break;
            case 8:
                prgr += 10;
                break;
            case 13:
                prgr += 20;
                break;
            case 3:
                prgr += 10;
                break;
            case 12:
                prgr += 10;
                break;
        }
        

        if (log.isDebugEnabled())
        {
            log.debug("returning state (" + neStatus.status + ")");
            log.debug("returning progress (" + prgr + "%)");
        }
        
        
        currentStatus = neStatus.status;
        se.setStatus(neStatus.status);
        se.setProgress(prgr);

        String connected = "";
        // connected is false only when readNeStatus returned its cached fallback, so the reboot
        // note marks a stale reading.
        if (!neStatus.connected)
        {
            connected = " (NE is rebooting)";
        }
        se.setAdditionalStatusInfo(neStatus.getInfoTxt() + connected);
        
        se.setFeatures(neStatus.getFeatures());
       
        /* Set the name of the configuration, if not already set */
        if (se.getName() == null || se.getName().length() == 0)
        {
            // The field is set directly from the current-operation file name, which stays empty
            // text when that attribute was not read.
            se.name = neStatus.cdbFile;
        }
        
        return prgr;
    }



    /**
     * Wraps the entry in a data set so both upload entry points share one path.
     */
    public void startUpload(SoftwareEntry entry, IDownloadStatus status)
    {
        DownloadDataSet ds = new DownloadDataSet();
        ds.put( "SoftwareEntry", entry );
        startUpload( ds, status );
    }
    
    /**
     * Starts a backup into the configuration root. A Filename value becomes the base of the target
     * name after a containment check. Without one, the name is built from the NE resource id and
     * the current time. Failures from the invoke stage are logged and rewrapped as
     * AttributesOperationException.
     */
    public void startUpload( DownloadDataSet ds, IDownloadStatus status )
    {
        SoftwareEntry entry = (SoftwareEntry) ds.get( "SoftwareEntry" );
        String cdb_fn = (String)ds.get("Filename"); 
        if ( entry == null)
        {
            // With no entry supplied, getSoftware(true) rebuilds the cached list. That call also
            // re-reads the status and may start or feed the polling thread.
            ArrayList cfgEntry = getSoftware( true );
            if ( cfgEntry != null && cfgEntry.size() > 0 )
            {
                entry = (SoftwareEntry)cfgEntry.get(0);
            }
        }
        
        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();
        
        // This type string is the configuration root, used both as the base of the containment
        // check and as the prefix of the target name.
        String configRoot = DownloadModuleId.typeStrings[5];
        String eqType = bsUtil.getMgtService().getEquipmentType( ne.getResourceId() );
        eqType = this.mapEqTypeToBrandType( eqType );
        String fileName;
        // For example, Filename site1 with mapped type T gives the root followed by /site1.T.cdb.
        if (cdb_fn != null && cdb_fn.length()>0) {
        	// The full candidate, type and extension included, is checked, so a value such as
        	// ../other that resolves outside the root is rejected before any transfer is set up.
        	if (!isInsideFolder(configRoot, cdb_fn + "." + eqType + ".cdb")) {
        		throw new AttributesOperationException("Invalid file name: " + cdb_fn);
        	}
        	fileName = configRoot + "/" + cdb_fn + "." +eqType + ".cdb";
        }
        else {
        	// A new formatter on each call needs no locking, unlike the shared dateFormat.
        	SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	        fileName = configRoot + "/" +
	        ne.getResourceId() + "_" + fileDateFormat.format(new Date()) +"." + eqType + ".cdb";
        }
        
        // Fetch the needed information
        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;
        
        verifyFtsRunning( fts );
        
        // Get the server ip and port
        String myIf = NetworkUtil.getLocalAddress( ne.getResourceId().getId(), 80 );
        String serverAddress = fts.accessibleServerIP( myIf );
        serip = new IPAddress( AXXMETRONEModule.extractServerIp( serverAddress ) );
        serp = AXXMETRONEModule.extractServerPort( serverAddress );
        // Ask fts to add user and get rsa-keys
        Map keyMap = fts.registerUpload( ne.getResourceId().getId(), "CDB" );
        // Same key handling as for restore, but registered as an upload with no file name.
        serrsa = new String( (byte[]) keyMap.get( "host-key" ) );
        prirsa = new String( (byte[]) keyMap.get( "private-key" ) );
        user = (String) keyMap.get( "user-name" );

        Object[] prms = new Object[]
        { fileName, serip, serp, user, serrsa, "", prirsa };

        String[] sigs = new String[]
        { "java.lang.String", "no.dravivio.im.common.IPAddress",
                "java.lang.Integer", "java.lang.String", "java.lang.String",
                "java.lang.String", "java.lang.String" };
        
        MOID cdbMoid = getCDBMoid();
        
        try
        {
            // issue the backup
            
            SoftwareEntry statusEntry = new SoftwareEntry();
            statusEntry.setType( 11 );
            statusEntry.setModuleId( module.getDownloadModuleId() );
            // The status entry starts at status 8 with progress 10 and carries the target file
            // name. It is pushed before the backup call, and polling starts only once invoke
            // returns.
            statusEntry.setStatus( 8 );
            statusEntry.setName( fileName );
            statusEntry.setAdditionalStatusInfo("CDB backup in progess...");
            statusEntry.setProgress( 10 );
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            pollingThread.directFeedback( module.getDownloadModuleId(), statusEntry );
            
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_BACKUP, prms,
                    sigs);
            
            pollingThread.addPolling( statusEntry, module.getDownloadModuleId() );

            // Recorded as the transfer user's folder plus the path sent to the NE, and only after
            // the invoke succeeds.
            setUploadedFile( user + "/" + fileName );
        }
        catch (Exception ex)
        {
            log.error("startUpload failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }

 

    }

    /**
     * This method does nothing
     * 
     * @param config
     *            The config
     */
    public void setConfig(Env config)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "setConfig called (" + getClass().getName() + ")" );
        }
    }

    /**
     * This method does nothing
     * 
     * @param config
     *            The config
     */
    public Env getConfig(Env config)
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "getConfig called (" + getClass().getName() + ")" );
        }

        // Always returns null.
        return null;
    }

    /**
     * This method should do nothing
     * 
     * @param resetTime
     *            The delayed time
     */
    public boolean restart(Date resetTime)
    {
        // Ignore
        return false;
    }

    /**
     * Both paths are made canonical, which resolves .. segments and, where the file system
     * supports them, symbolic links. The result must start with the base plus a separator, which
     * stops a sibling such as cfg2 from matching base cfg. For base cfg, the name ../x.cdb
     * resolves to the parent folder and gives false. An IOException while resolving also gives
     * false.
     */
    private static boolean isInsideFolder( String base, String name )
    {
        try
        {
            File baseDir = new File( base ).getAbsoluteFile();
            String basePath = baseDir.getCanonicalPath();
            String fullPath = new File( baseDir, name ).getCanonicalPath();
            return fullPath.startsWith( basePath.endsWith( File.separator )
                    ? basePath : basePath + File.separator );
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Tries one start when the service is not running, logging but not rethrowing a failed start,
     * and then checks again; only the second check decides. The error message adds a line that
     * depends on whether the implementation is embedded, and leaves it out when that flag cannot
     * be read.
     */
    private void verifyFtsRunning( FileTransferService fts )
    {
        boolean internal; 
        if (!fts.isImplementationRunning()) try
        {
            fts.startImplementation();
        }
        catch (Exception ex)
        {
            log.error("Uable to start SSH Server.",ex);
        }
        
        if (!fts.isImplementationRunning())
        {
            String msg = "Unable to start SSH Server.\n";
            Boolean in = null;
            try
            {
                in = fts.getIsEmbeddedImplementation();
            }
            catch (Exception e){}
            if (in != null)
            {
                internal = in.booleanValue();
                if (internal)
                {
                  msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
                }
                else
                {
                  msg += "The system was not able to contact the external SSH Server.\n";
                }
            }
            msg += "Please verify the SSH Server settings.";
            
            throw new AttributesOperationException(msg);
        }
    }

    /**
     * Pushes status 13 at once, reusing the module's current polling entry if there is one, then
     * calls the erase method with no arguments. On success and on failure alike, getProgress
     * refreshes the entry from the NE and it is pushed again. A failure is then rethrown as
     * AttributesOperationException.
     */
    private void eraseCDB( DownloadDataSet dataset )
    {
        // Immediately return a status entry:
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry( module.getDownloadModuleId() );
        if ( statusEntry == null )
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType( 11 );
            statusEntry.setModuleId( module.getDownloadModuleId() );
        }
        statusEntry.setStatus( 13 );
        statusEntry.setAdditionalStatusInfo( "Erasing CDB. Activating minimal configuration." );
        pollingThread.directFeedback( module.getDownloadModuleId(), statusEntry );
        
        BSUtil bsUtil = BSUtil.getInstance();
        MOID cdbMoid = getCDBMoid();
        
        Object[] prms = new Object[0];
        String[] sigs = new String[0];
        
        // Execute eraseCDB:
        try
        {
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_ERASE, prms, sigs);
            getProgress( statusEntry );
            pollingThread.directFeedback( module.getDownloadModuleId(), statusEntry );
        }
        catch (Exception ex)
        {
            log.error("erase cdb failed.", ex);
            getProgress( statusEntry );
            pollingThread.directFeedback( module.getDownloadModuleId(), statusEntry );
            throw new AttributesOperationException(ex.getMessage());
        }
        
    }
    
    /**
     * Reads both objects in one batch and returns a fresh CDBStatus, or the previous one marked
     * disconnected when either result is missing. The defaults, status 0 and progress -2, remain
     * for any attribute that is absent or of an unexpected type.
     */
    private CDBStatus readNeStatus()
    {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer) locator.lookup("ManagementServer", true);
        
        CDBStatus retval = new CDBStatus();
        retval.status = 0;
        retval.progress = -2;
        
        MOID cdbMoid = getCDBMoid();
        MOID curMoid = getCurrentCDBOperationMoid(cdbMoid);
        
        try
        {
            Batch neStatus = new Batch();
            neStatus.getAttributes(cdbMoid, new String[]
            { ATTR_PROGRESS, ATTR_STATUS, ATTR_LAST_STATUS, ATTR_LAST_RESTORE,
                    ATTR_LAST_BACKUP });

            neStatus.getAttributes(curMoid, new String[]
            { ATTR_CURR_OPERATION, ATTR_CURR_FILENAME });
            
            AttributeList cdbAtts = null;
            AttributeList curAtts = null;
            
            try
            {
                // An EquipmentCommunicationException is ignored and other errors are only logged,
                // so either case leaves one or both lists null for the check below. Results are
                // taken by position, 0 for the CDB read and 1 for the current-operation read,
                // matching the order of the getAttributes calls.
                mgtServer.executeBatch(neStatus);
                cdbAtts = (AttributeList) ((BatchGet)neStatus.getBatchList().get(0)).getResult(); 
                curAtts = (AttributeList) ((BatchGet)neStatus.getBatchList().get(1)).getResult(); 
            }
            catch (EquipmentCommunicationException mce)
            {
                // Ignore this one. We assume that the exception
                // is thrown during reboot of the NE (serial con reset)
            }
            catch (Exception ex)
            {
                log.error("readNeStatus:Unexpected error", ex);
            }
            
            // With a previous reading, a partial result refreshes only its progress and status
            // from the CDB list; the other fields keep their old values. With no previous reading,
            // the lookups below run on a null list and end in the outer catch, so the defaults are
            // returned.
            if ((cdbAtts == null || curAtts == null) && last_reported_nestatus != null)
            {
                log.warn("Box is probably booting...");
                
                if (cdbAtts != null) // update progress
                {
                    Object prgr = extractAttributeValue(cdbAtts,
                            ATTR_PROGRESS);

                    if (prgr != null && prgr instanceof Integer)
                    {
                        last_reported_nestatus.progress = ((Integer) prgr)
                                .intValue();
                    }
                    
                    Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);
                    if (stat != null && stat instanceof AxxEnum)
                    {
                        last_reported_nestatus.status = AXXMETRONEModule
                                .cdbStatusToSoftwareEntryStatus(((AxxEnum) stat)
                                        .value());
                    }
                }
                
                last_reported_nestatus.connected = false;
                return last_reported_nestatus;
            }
            
            Object prgr = extractAttributeValue(cdbAtts, ATTR_PROGRESS);

            if (prgr != null && prgr instanceof Integer)
            {
                retval.progress = ((Integer) prgr).intValue();
            }

            Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);

            if (stat != null && stat instanceof AxxEnum)
            {
                // A raw status mapped to 0 right after a reading of 13 is reported as 7: 13 then 0
                // gives 7. The stored reading then holds 7, so a further 0 is reported as 0.
                int newStatus = AXXMETRONEModule.cdbStatusToSoftwareEntryStatus(((AxxEnum) stat).value());
                if (newStatus == 0 && 
                    last_reported_nestatus != null && 
                    last_reported_nestatus.status == 13)
                {
                    retval.status = 7;
                }
                else
                {
                    retval.status = newStatus;
                }
            }
            
            Object bacTime = extractAttributeValue(cdbAtts, ATTR_LAST_BACKUP);

            if (bacTime != null && bacTime instanceof Date)
            {
                retval.bacTime = (Date) bacTime;
            }

            Object resTime = extractAttributeValue(cdbAtts, ATTR_LAST_RESTORE);

            if (resTime != null && resTime instanceof Date)
            {
                retval.resTime = (Date) resTime;
            }

            Object stTime = extractAttributeValue(cdbAtts, ATTR_LAST_STATUS);

            if (stTime != null && stTime instanceof Date)
            {
                retval.stTime = (Date) stTime;
            }
            
            Object fileName = extractAttributeValue( curAtts, ATTR_CURR_FILENAME );
            
            if (fileName != null && fileName instanceof String)
            {
                retval.cdbFile = (String)fileName;
            }
            
            Object oper = extractAttributeValue( curAtts, ATTR_CURR_OPERATION );
            
            if (oper != null && oper instanceof AxxEnum)
            {
                retval.cdbOper = ((AxxEnum)oper).value();
            }
            
            // Stored only when the batch produced both lists.
            last_reported_nestatus = retval;
        }
        catch (Exception ex)
        {
            log.error("readNeStatus() failed. Unable to read update status.", ex);
        }

        return retval;
    }

    /**
     * Gives null for a missing attribute. The list itself is dereferenced, so a null list throws.
     */
    private Object extractAttributeValue(AttributeList list, String attName)
    {
        Attribute att = list.getAttribute(attName);

        if (att != null)
        {
            return att.getValue();
        }

        return null;
    }

    /**
     * First queries CDB objects for this NE's resource id and uses the result only if exactly one
     * exists. Otherwise it finds the single Device object and follows its CDB reference. Returns
     * null when the device is not unique, the reference is missing or any call throws.
     */
    private MOID getCDBMoid()
    {
        BSUtil bsUtil = BSUtil.getInstance();

        try
        {
            MOID cdbMoidGhost = new MOID("no.dravivio.im.AXXMETRO.device.CDB",
                                         null, ne.getResourceId());

            MOIDList list = bsUtil.getMgtService().queryMBeans(cdbMoidGhost);

            if (list.size() == 1)
            {
                return list.getMOID(0);
            }

            MOID deviceMoid = new MOID(
                    "no.dravivio.im.AXXMETRO.device.Device", null, ne
                            .getResourceId());

            MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);

            if (dlist.size() != 1)
            {
                return null;
            }

            deviceMoid = dlist.getMOID(0);

            AttRef cdb = (AttRef) bsUtil.getAttribute(deviceMoid, "CDB");

            if (cdb == null)
            {
                return null;
            }

            return cdb.getMoid();
        }
        catch (Exception ex)
        {
            log.error("getCDBMoid() failed.", ex);
            return null;
        }
    }
    
    
    /**
     * Follows the CurrentCDBOperation reference of the CDB object. Returns null when the reference
     * is absent or the read throws.
     */
    private MOID getCurrentCDBOperationMoid(MOID cdbMoid)
    {
        try
        {
            BSUtil mgtUtil = BSUtil.getInstance();

            AttRef cur = (AttRef) mgtUtil.getAttribute(cdbMoid,
                    ATTR_CURRENT_CDBO);

            if (cur == null)
            {
                return null;
            }

            return cur.getMoid();
        }
        catch (Exception ex)
        {
            log.error("Unable to get the CurrentCDBOperation MOID", ex);
            return null;
        }
    }
    
    /**
     * Inner class that is used to collect all CDB status into one pack
     */
    public class CDBStatus
    {
        /**
         * Status after cdbStatusToSoftwareEntryStatus. The same value goes into the SoftwareEntry
         * status and drives getInfoTxt and getFeatures.
         */
        private int status = 0; // mapped

        /**
         * Epoch zero marks a time as not read, and timeStamp prints nothing for it.
         */
        private Date stTime = new Date(0);

        private int progress = 0;

        private Date bacTime = new Date(0);

        private Date resTime = new Date(0);

        private String cdbFile = "";
        
        private int cdbOper = 0;
        
        /**
         * Cleared only on the fallback path of readNeStatus, where getProgress then adds the
         * reboot note.
         */
        private boolean connected = true;
        
        /**
         * States 2 and 7 name the operation and append its time. Unlisted states log a warning and
         * give empty text.
         */
        public String getInfoTxt()
        {
            switch (status)
            {
                case 0:
                    return "Ready for backup/restore";
                case 2:
                    return "CDB " + operation() + " failed!" + timeStamp();
                case 3:
                    return "Transferring CDB to be restored...";
                case 7:
                    return "CDB " + operation() + " completed successfully." + timeStamp();
                case 8:
                    return "CDB backup in progess...";
                case 10:
                    return "Awaiting CDB transfer...";
                case 12:
                    return "Awaiting activation of new CDB...";
                case 13:
                    return "Activating new CDB...";
                default:
                    log.warn("CDBStatus.getInfoTxt() : State not handled " + status + ".");
                    return "";
            }
        }
        
        /**
         * cdbOper 1 reads as backup; 2 and every other value read as restore.
         */
        private String operation()
        {
            switch (cdbOper)
            {
            case 2:
                return "restore";
            case 1:
                return "backup";
            default:
                return "restore";
            } 
        }
        
        /**
         * Uses the restore time for cdbOper 2, the backup time for 1 and the status time
         * otherwise. For example, cdbOper 1 with bacTime at epoch zero gives an empty suffix.
         */
        private String timeStamp()
        {
            Date useTime = null;
            switch (cdbOper)
            {
            case 2:
                useTime = resTime;
                break;
            case 1:
                useTime = bacTime;
                break;
            default:
                useTime = stTime;
                break;
            } 
            
            if (useTime != null && useTime.getTime() != 0)
            {
                synchronized (dateFormat)
                {
                    return " (" + dateFormat.format(useTime) + ")";
                }
            }

            return "";
        }
        /**
         * Returns 16384, the same value invoke accepts as the erase command, in states 0, 2 and 7,
         * and 0 in all others.
         */
        public int getFeatures()
        {
            switch (status)
            {
                case 0:
                case 2:
                case 7:
                    return 16384;
            }
            return 0;
        }
    }
}
