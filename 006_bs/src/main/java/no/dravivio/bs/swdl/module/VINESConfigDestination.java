/*
 * Runs configuration-database (CDB) backup, restore and erase for one network element, and reports
 * their status. Each operation calls a method on the element's CDB managed object, and status is
 * read back from that object's attributes. Progress goes through the StatusPollingThread
 * singleton: each start method first pushes an immediate status with directFeedback, then (for
 * backup and restore) registers the entry with addPolling so that later values come from
 * getProgress. readNeStatus batches the attribute reads and caches the last full result in
 * last_reported_nestatus, so an unreachable element still yields a status, flagged as not
 * connected.
 */
package no.dravivio.bs.swdl.module;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import no.dravivio.ssh.SFTPMBean;

/**
 * Relies on the inherited fields ne, neModule, module and currentStatus and on the inherited
 * mapEqTypeToBrandType and setUploadedFile, since none are declared here.
 */
public class VINESConfigDestination extends AbstractDestination {

    private static final Logger log = Logger.getLogger();
    /**
     * One SimpleDateFormat is shared by every instance and thread and is not thread-safe, so
     * CDBStatus.timeStamp formats only while synchronized on it; the pattern comes from the
     * "gui.dateformat" setting, with the shown default.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));

    /**
     * Attribute names read from the CDB object in a single batch by readNeStatus.
     */
    private static final String ATTR_STATUS = "Status";
    private static final String ATTR_PROGRESS = "Progress";
    private static final String ATTR_LAST_BACKUP = "LastBackUpTime";
    private static final String ATTR_LAST_RESTORE = "LastRestoreTime";
    private static final String ATTR_LAST_STATUS = "StatusTimestamp";

    /**
     * ATTR_CURRENT_CDBO is a reference attribute on the CDB object; the object it points to
     * supplies OperationType and FileName.
     */
    private static final String ATTR_CURRENT_CDBO = "CurrentCDBOperation";
    private static final String ATTR_CURR_OPERATION = "OperationType";
    private static final String ATTR_CURR_FILENAME = "FileName";

    /**
     * Names of operations invoked on the CDB object; backup and restore take the same
     * seven-argument signature, erase takes none.
     */
    private static final String METHOD_CFG_BACKUP = "configBackUp";
    private static final String METHOD_CFG_RESTORE = "configRestore";

	private static final String METHOD_CFG_ERASE = "eraseCdbLimited";

    // the ArrayList containing the SoftwareEntry representing this destination's current status
    private ArrayList<SoftwareEntry> software;


    // contains the last reported config status. Used when the work horse (the F2-BB) is down and can not report the offical status
    private CDBStatus last_reported_nestatus = null;

    /**
     * Dispatches on the Integer under "Command"; only 16384, which CDBStatus.getFeatures also
     * advertises, is handled and yields true, while a missing or other id yields false; eraseCDB
     * may still throw AttributesOperationException.
     */
    @Override
    public boolean invoke(DownloadDataSet dataset)
    {
        Integer commandId = (Integer) dataset.get("Command");
        if (commandId != null) {
            switch (commandId) {
                case 16384 : // erase CDB command
                    eraseCDB(dataset); return true;
                default :
                    log.warn("invoke : Unhandled command id " + commandId);
            }
        }
        return false;
    }

    /**
     * Builds the one-entry list only on first use or on refresh, yet reads the element status on
     * every call; currentStatus is reset to 0 only when the list is rebuilt and then overwritten
     * by the fresh read.
     */
    public ArrayList<SoftwareEntry> getSoftware(boolean refresh) {

        if (refresh || software == null) {

            //
            // we only need one SoftwareEntry in the ArrayList to represent this destination
            // so we force it to 1 entry. The actual status is updated in the
            // method below.
            //
            currentStatus = 0;

            software = new ArrayList<SoftwareEntry>();
            SoftwareEntry sm = new SoftwareEntry();
            sm.setType(10);
            sm.setVersion("");
            sm.setStatus(1);
            sm.setName("Configuration");
            sm.setLocation("On equipment");

            software.add(sm);
        }

        // readNeStatus never returns null: a failed read without a cache gives status 0 and
        // progress -2.
        CDBStatus neStatus = readNeStatus();
        currentStatus = neStatus.status;

        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        // If an entry is already being polled for this module, nothing more is done here; the
        // running poll keeps reporting.
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
            statusEntry.setStatus(1);

            // if a restore or backup operation is in progress, add this one
            // to the polling thread. Else assume that it is completed and return
            // the result directly.

            if (currentStatus != 0 && currentStatus != 7 && currentStatus != 2 ) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding polling-thread...");
                }

                pollingThread.addPolling(statusEntry, module.getDownloadModuleId());
            } else {
                // Set the status to the real result
                getProgress(statusEntry);
                // notify the listeners with the new CDB Info
                pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
            }
        }

        return software;

    }

    public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) {
        if (log.isDebugEnabled()) {
            log.debug("startDownload, old version called (" + this.getClass().getName() + ")");
        }
    }

    /**
     * This function is called for download transfer initializations before starting a download
     */
    public void initDownload(DownloadDataSet dataSet) {
        if (log.isDebugEnabled()) {
            log.debug("initDownload called (" + this.getClass().getName() + ")");
        }
    }

    /**
     * Restore: the element pulls the file named by the SoftwareEntry location from the file
     * transfer server. The order matters: the server must run, the download must be registered to
     * obtain credentials, the user gets status 3 at 10%, then configRestore is invoked and only
     * afterwards is polling started. Only failures inside the try are wrapped into
     * AttributesOperationException; errors from registration or address lookup propagate as
     * thrown.
     */
    public void startDownload(DownloadDataSet dataset, IDownloadStatus status)
    {
        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();

        SoftwareEntry se = (SoftwareEntry)dataset.get("SoftwareEntry");
        String fileName = se.getLocation();

        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;

        // Verify that the SSH Server is running
        verifyFtsRunning(fts);

        // The local address found here selects which server address accessibleServerIP reports,
        // which is then split into IP and port.
        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);

        String serverAddress = fts.accessibleServerIP(myIf);
        serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress));
        serp = VINESNEModule.extractServerPort(serverAddress);

        Map<String, Object> keyMap = fts.registerDownload(ne.getResourceId().getId(), "CDB", fileName);
        // new String(byte[]) decodes the key bytes with the platform default charset; the map must
        // contain "host-key", "private-key" and "user-name".
        serrsa = new String((byte[])keyMap.get("host-key"));
        prirsa = new String((byte[])keyMap.get("private-key"));
        user = (String) keyMap.get("user-name");

        // Argument order must match sigs position by position, since the remote invoke resolves
        // the method by that signature; the sixth argument is passed as an empty string.
        Object[] prms =  {fileName, serip, serp, user, serrsa, "", prirsa};
        String[] sigs =  {"java.lang.String", "no.dravivio.im.common.IPAddress", "java.lang.Integer", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
        MOID cdbMoid = getCDBMoid();

        try {
            // this should cause the agent to pickup on the restore request.
            // As connections could be unstable, we monitor the update progress
            // based on the status attribute

            StatusPollingThread pollingThread = StatusPollingThread.getInstance();

            // Status 3 matches the "Transferring CDB to be restored..." text in CDBStatus, so the
            // first feedback agrees with what polling later reports.
            se.setStatus(3);
            se.setAdditionalStatusInfo("Transferring CDB to be restored...");
            se.setProgress(10);
            pollingThread.directFeedback(module.getDownloadModuleId(), se);

            // request the NE to start the CDB restore
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_RESTORE, prms, sigs);

            // activate the polling thread
            pollingThread.addPolling(se, module.getDownloadModuleId());
        } catch (Exception ex) {
            log.error("startDownload failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    public void cancelDownload(DownloadDataSet dataSet) {
        log.warn("cancelDownload should not be called...");
    }

    /**
     * Turns the element's state into a percentage, copies status, progress, info text and features
     * into the entry, and updates currentStatus. Device progress is scaled to 0–70 and then
     * adjusted by status.
     */
    public int getProgress(SoftwareEntry se) {
        CDBStatus neStatus = readNeStatus();
        int dlprgr = neStatus.progress;
        // normalize 0->70%
        int prgr = (int) (dlprgr * 0.7);

        // additional to the 70% act on 10% increments for new status.
        switch (neStatus.status) {
            case 0 : prgr = -1; break;
			case 2 : prgr = 100; break;
			case 3 :
				case 8 :
				case 10 :
			case 12 : prgr += 10; break;
			case 7 : prgr = 100; break;
			case 13 : prgr += 20; break;
        }

        if (log.isDebugEnabled()) {
            log.debug("returning state (" + neStatus.status + ")");
            log.debug("returning progress (" + prgr + "%)");
        }

        currentStatus = neStatus.status;
        se.setStatus(neStatus.status);
        se.setProgress(prgr);

        // To notify to user that the network element is rebooting
        String connected = "";
        // connected is false only when readNeStatus fell back to its cached status because the
        // batch read failed.
        if (!neStatus.connected) {
            connected = " (NE is rebooting)";
        }
        se.setAdditionalStatusInfo(neStatus.getInfoTxt() + connected);
        se.setFeatures(neStatus.getFeatures());

        // The entry name is filled from the element's current file name only when it is empty, so
        // a name set by startUpload is kept.
        if (se.getName() == null || se.getName().length() == 0) {
            se.name = neStatus.cdbFile;
        }

        return prgr;
    }

    /**
     * The delegated overload reads only the "Filename" key, so with this entry point the backup
     * name is always generated from the resource id and the current time.
     */
    public void startUpload(SoftwareEntry entry, IDownloadStatus status) {

        DownloadDataSet ds = new DownloadDataSet();
        ds.put("SoftwareEntry", entry);
        startUpload(ds, status);

    }

    /**
     * Backup: the element pushes its CDB to the file transfer server under a computed path, then
     * polling tracks it. A supplied name gets ".<eqType>.cdb" appended and must stay inside the
     * config folder; otherwise a timestamped name is generated.
     */
    public void startUpload(DownloadDataSet ds, IDownloadStatus status) {

        String cdb_fn = (String)ds.get("Filename");

        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();

        // Verify that the SSH Server is running
        verifyFtsRunning(fts);

		// An external SFTP server needs its software root as a prefix, with a slash added only
		// when the root is non-empty; the embedded server uses the bare folder name from
		// DownloadModuleId.typeStrings[5].
		String server_root = "";
		if (!fts.getIsEmbeddedImplementation()) {
			server_root = ((SFTPMBean) fts).getExternalSoftwareRoot();
			if (server_root.length() > 0)
				server_root = server_root + "/";
		}
        String configRoot = server_root + DownloadModuleId.typeStrings[5];

        String eqType = bsUtil.getMgtService().getEquipmentType(ne.getResourceId());
        // The mapped equipment type becomes part of the file suffix, for example
        // "name.<eqType>.cdb".
        eqType = mapEqTypeToBrandType(eqType);

        String fileName;
        if (cdb_fn != null && cdb_fn.length() > 0) {
        	/*
        	 * TODO review this premature name manipulation
        	 * 
        	 * we should only use the file name provided
        	 * but this may collide with other operations
        	 * that blindly uses the ".eqType.cdb" construction
        	 * if we remove this line we should probably
        	 * inform the user that the ".eqType.cdb" will be
        	 * appended to the actual backup
        	 */
            String backupName = cdb_fn+"."+eqType+".cdb";
            // Rejects names that leave the folder after normalization: with configRoot "cfg" and
            // cdb_fn "../x", "cfg/../x.T.cdb" normalizes to "x.T.cdb", which is outside "cfg", so
            // the call fails before anything is registered.
            if (!isInsideFolder(configRoot, backupName)) {
                throw new AttributesOperationException("Invalid backup file name: " + cdb_fn);
            }
            fileName = configRoot + "/" + backupName;
        }
        else {
            // The formatter is created per call, so it is not shared; the result looks like
            // "<configRoot>/<resourceId>_yyyy-MM-dd_HHmmss.<eqType>.cdb".
            SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            fileName = configRoot + "/" + ne.getResourceId() +"_"+ fileDateFormat.format(new Date()) +"."+eqType+".cdb";
        }

        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;

        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);

        String serverAddress = fts.accessibleServerIP(myIf);
        serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress));
        serp = VINESNEModule.extractServerPort(serverAddress);

        // Unlike registerDownload, registration for upload takes no file name; the target path
        // reaches the element only through prms.
        Map<String, Object> keyMap = fts.registerUpload(ne.getResourceId().getId(), "CDB");
        serrsa = new String((byte[])keyMap.get("host-key"));
        prirsa = new String((byte[])keyMap.get("private-key"));
        user = (String) keyMap.get("user-name");

        Object[] prms =  {fileName, serip, serp, user, serrsa, "", prirsa};
        String[] sigs =  {"java.lang.String", "no.dravivio.im.common.IPAddress", "java.lang.Integer", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
        MOID cdbMoid = getCDBMoid();

        try {

            // A fresh status entry is created for each backup; status 8 matches CDBStatus's "CDB
            // backup in progess..." text, and the file path becomes its name.
            SoftwareEntry statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
            statusEntry.setStatus(8);
            statusEntry.setName(fileName);
            statusEntry.setAdditionalStatusInfo("CDB backup in progess...");
            statusEntry.setProgress(10);

            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

            // request the NE to start the CDB backup
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_BACKUP, prms, sigs);

            // Add a polling thread in order to update the current status
            pollingThread.addPolling(statusEntry, module.getDownloadModuleId());

            // The uploaded file is recorded, prefixed with the transfer user name, only after the
            // invoke and polling registration have succeeded.
            setUploadedFile(user+"/"+fileName);
        } catch (Exception ex) {
            log.error("startUpload failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    public void setConfig(Env config) {
        if (log.isDebugEnabled()) {
            log.debug("setConfig called (" + this.getClass().getName() + ")");
        }
    }

    /**
     * Always returns null; configuration is neither read nor stored here.
     */
    public Env getConfig(Env config) {
        if (log.isDebugEnabled()) {
            log.debug("getConfig called (" + this.getClass().getName() + ")");
        }
        return null;
    }

    /**
     * Always false, so callers never schedule an element restart for CDB operations.
     */
    public boolean restart(Date resetTime) {
        // CDB/config does not require NE restarts.
        return false;
    }

    /**
     * Verifies that the SSH Server is running
     *
     * @param fts the FileTransferService to check
     * @throws AttributesOperationException if the FTS does not succeed to start
     */
    private void verifyFtsRunning(FileTransferService fts) {
        if (!fts.isImplementationRunning()) {
            try {
                fts.startImplementation();
            } catch (Exception ex) {
                log.error("Uable to start SSH Server.", ex);
            }
        }

        if (!fts.isImplementationRunning()) {
            String msg = "Unable to start SSH Server.\n";

            Boolean internal = null;
            try {
                internal = fts.getIsEmbeddedImplementation();
            } catch (Exception ignoreEx) {
                // server kind unknown; message stays generic
            }

            if (internal != null) {
                if (internal) {
                    msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
                } else {
                    msg += "The system was not able to contact the external SSH Server.\n";
                }
            }
            msg += "Please verify the SSH Server settings.";
            throw new AttributesOperationException(msg);
        }
    }

    /**
     * True only for a path strictly below base after normalizing both; base itself, paths that
     * climb out with "..", absolute children outside base, and strings Paths cannot parse all give
     * false. Example: base "cfg", child "a.T.cdb" resolves to "cfg/a.T.cdb" and passes.
     */
    private static boolean isInsideFolder(String base, String child) {
        try {
            Path basePath = Paths.get(base).normalize();
            Path target = basePath.resolve(child).normalize();
            return target.startsWith(basePath) && !target.equals(basePath);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Reuses the entry already being polled, if any, so the erase status replaces its display;
     * status 13 and the warning are pushed before the erase is invoked, because the element may
     * lose its connection. No polling is started here. On failure, the real state is read back and
     * pushed before the exception is rethrown.
     */
    private void eraseCDB(DownloadDataSet dataset) {
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
        }
        statusEntry.setStatus(13);
        statusEntry.setAdditionalStatusInfo("Erasing CDB. Activating minimal configuration. Connection may not be restored!");
        pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();

        MOID cdbMoid = getCDBMoid();
        Object[] prms =  {};
        String[] sigs =  {};
        try {
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_ERASE, prms, sigs);
        } catch (Exception ex) {
            log.error("erase cdb failed.", ex);
            getProgress(statusEntry);
            pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    /**
     * Reads both objects in one batch; results come back in the order the getAttributes calls were
     * added, so index 0 is the CDB object and index 1 the current-operation object.
     */
    private CDBStatus readNeStatus() {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer) locator.lookup("ManagementServer", true);

        CDBStatus retval = new CDBStatus();
        retval.status = 0;
        retval.progress = -2;

        MOID cdbMoid = getCDBMoid();
        MOID curMoid = getCurrentCDBOperationMoid(cdbMoid);

        try {

            Batch neStatus = new Batch();
            neStatus.getAttributes(cdbMoid, new String[] { ATTR_PROGRESS, ATTR_STATUS, ATTR_LAST_STATUS, ATTR_LAST_RESTORE, ATTR_LAST_BACKUP });
            neStatus.getAttributes(curMoid, new String[] { ATTR_CURR_OPERATION, ATTR_CURR_FILENAME});

            AttributeList cdbAtts = null;
            AttributeList curAtts = null;

            try {
                mgtServer.executeBatch(neStatus);
                cdbAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(0)).getResult();
                curAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(1)).getResult();
            } catch (EquipmentCommunicationException cex) {
                // NE not reachable; handled below
            } catch (Exception ex) {
                log.error("readNeStatus:Unexpected error", ex);
            }

            // The operation failed, probably because the F2-BB is restarting. Return the last known indication
            if ((cdbAtts == null || curAtts == null) && last_reported_nestatus != null) {
                log.warn("Box is probably booting...");
                // We return the last reported status, but make sure the progress is
                // updated, this as part of the CDB-status is being restored during reboot
                if (cdbAtts != null) {
                    Object prgr = extractAttributeValue(cdbAtts, ATTR_PROGRESS);
                    if (prgr != null && prgr instanceof Integer) {
                        last_reported_nestatus.progress = ((Integer)prgr).intValue();
                    }
                    Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);
                    if (stat != null && stat instanceof AxxEnum) {
                        last_reported_nestatus.status = VINESNEModule.cdbStatusToSoftwareEntryStatus(((AxxEnum)stat).value());
                    }
                }
                last_reported_nestatus.connected = false;
                return last_reported_nestatus;
            }

            Object prgr = extractAttributeValue(cdbAtts, ATTR_PROGRESS);
            if (prgr != null && prgr instanceof Integer) {
                retval.progress = ((Integer)prgr).intValue();
            }

            Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);
            if (stat != null && stat instanceof AxxEnum) {
                int newStatus = VINESNEModule.cdbStatusToSoftwareEntryStatus(((AxxEnum)stat).value());
                // overcome the issue that for some reason the status will in some cirmumstances be set to 0 when
                // the update is complete.
                if (newStatus == 0 && last_reported_nestatus != null && last_reported_nestatus.status == 13) {
                    retval.status = 7;
                } else retval.status = newStatus;
            }

            Object bacTime = extractAttributeValue(cdbAtts, ATTR_LAST_BACKUP);
            if (bacTime != null && bacTime instanceof Date) {
                retval.bacTime = (Date)bacTime;
            }
            Object resTime = extractAttributeValue(cdbAtts, ATTR_LAST_RESTORE);
            if (resTime != null && resTime instanceof Date) {
                retval.resTime = (Date)resTime;
            }
            Object stTime = extractAttributeValue(cdbAtts, ATTR_LAST_STATUS);
            if (stTime != null && stTime instanceof Date) {
                retval.stTime = (Date)stTime;
            }

            Object fileName = extractAttributeValue(curAtts, ATTR_CURR_FILENAME);
            if (fileName != null && fileName instanceof String)  {
                retval.cdbFile = (String)fileName;
            }

            Object oper = extractAttributeValue(curAtts, ATTR_CURR_OPERATION);
            if (oper != null && oper instanceof AxxEnum) {
                retval.cdbOper = ((AxxEnum)oper).value();
            }
            // The cache is replaced only after every attribute has been extracted without an
            // exception, so it always holds a reading where both objects were reached.
            last_reported_nestatus = retval;

        } catch (Exception ex) {
            log.error("readNeStatus() failed. Unable to read update status.", ex);
        }

        return retval;
    }

    /**
     * Returns null for a missing attribute; a null list is not checked and raises
     * NullPointerException.
     */
    private Object extractAttributeValue(AttributeList list, String attName) {
        Attribute att = list.getAttribute(attName);
        if (att != null) {
            return att.getValue();
        }
        return null;
    }

    /**
     * First queries for the CDB object by class and resource id and accepts exactly one match.
     * Otherwise it looks up exactly one Device object and follows its "CDB" reference. Returns
     * null when a lookup finds zero or several objects, the reference is missing, or anything
     * throws.
     */
    private MOID getCDBMoid() {
        BSUtil bsUtil = BSUtil.getInstance();

        try {
            MOID cdbMoidGhost = new MOID("no.dravivio.im.vines.device.CDB", null, ne.getResourceId());
            MOIDList list = bsUtil.getMgtService().queryMBeans(cdbMoidGhost);
            if (list.size() == 1) {
                return (MOID) list.get(0);
            }
            else {
                // We need to obtain the CDB-moid from the CDB-attribute in Device
                MOID deviceMoid = new MOID("no.dravivio.im.vines.device.Device", null, ne.getResourceId());
                MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
                if (dlist.size() != 1)
                    return null;
                deviceMoid = (MOID) dlist.get(0);
                AttRef cdb = (AttRef)bsUtil.getAttribute(deviceMoid, "CDB");
                if (cdb == null) {
                    return null;
                }
                return cdb.getMoid();
            }
        } catch (Exception ex) {
            log.error("getCDBMoid() failed.", ex);
            return null;
        }
    }

    /**
     * Follows the CurrentCDBOperation reference of the given CDB object; returns null if it is
     * absent or if the lookup throws, for example when cdbMoid itself is null.
     */
    private MOID getCurrentCDBOperationMoid(MOID cdbMoid) {
        try {
            BSUtil mgtUtil = BSUtil.getInstance();
            AttRef cur = (AttRef) mgtUtil.getAttribute(cdbMoid, ATTR_CURRENT_CDBO);
            if (cur == null) {
                return null;
            }
            return cur.getMoid();
        } catch (Exception ex) {
            log.error("Unable to get the "+ATTR_CURRENT_CDBO+" MOID", ex);
            return null;
        }
    }

    /**
     * Snapshot of the element's CDB state; its fields are private but are read and written
     * directly by the enclosing class. Epoch-zero dates mean no time is known and are left out of
     * texts.
     */
    public class CDBStatus {

        private int status = 0;
        private Date stTime = new Date(0);
        private int progress = 0;
        private Date bacTime = new Date(0);
        private Date resTime = new Date(0);
        private String cdbFile = "";
        private int cdbOper = 0;
        private boolean connected = true;

        /**
         * Status codes map to user texts; failed and completed states append the operation name
         * and time, and an unknown code logs a warning and returns an empty string.
         */
        public String getInfoTxt() {
            switch (status) {
                case 0 : return "Ready for backup/restore";
                case 2 : return "CDB "+operation()+" failed!"+timeStamp();
                case 3 : return "Transferring CDB to be restored...";
                case 7 : return "CDB "+operation()+" completed successfully."+timeStamp();
                case 8 : return "CDB backup in progess...";
                case 10 : return "Awaiting CDB transfer...";
                case 12 : return "Awaiting activation of new CDB...";
                case 13 : return "Activating new CDB...";
            }
            log.warn("CDBStatus.getInfoTxt() : State not handled "+status+".");
            return "";
        }

        /**
         * cdbOper 1 is reported as backup, and 2 or any other value as restore.
         */
        private String operation() {
            switch (cdbOper) {
                case 1 : return "backup";
                case 2 : return "restore";
            }
            return "restore"; // not null only
        }

        /**
         * Uses the backup time for operation 1, the restore time for 2 and the status timestamp
         * otherwise; a null or epoch-zero time gives no suffix.
         */
        private String timeStamp() {
            Date useTime = null;
            switch (cdbOper) {
                case 1 : useTime = bacTime; break;
                case 2 : useTime = resTime; break;
                default: useTime = stTime; break;
            }

            if (useTime == null || useTime.getTime() == 0)
                return "";

            synchronized (dateFormat) {
                return " ("+dateFormat.format(useTime)+")";
            }
        }

        /**
         * Offers the erase command (16384, the id handled by invoke) only in the idle states 0, 2
         * and 7, so an erase cannot be requested while a backup or restore runs.
         */
        public int getFeatures() {
            switch (status) {
                case 7 :
                case 2 :
                case 0 : return 16384; // erase CDB command
            }
            return 0;
        }

    }
}
