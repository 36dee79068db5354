/*
 * Drives network-release (NR) software download on a VINES network element through
 * management-server MBean operations, and reports progress to the shared StatusPollingThread. Each
 * operation, whether initDownload, startDownload or a command routed by invoke (reschedule,
 * cancel, rollback, align, commit), invokes a named operation on the element's Software MBean. It
 * then pushes a status SoftwareEntry to the polling thread, either as direct feedback or by
 * registering it for up to an hour of polling. readNeStatus gathers status, progress, schedule
 * times and versions in one batch into an SWDLStatus and caches the result for use while the
 * element cannot be reached. getProgress turns that into a scaled percentage, an info text and a
 * feature bitmask whose bits match the command ids invoke accepts. Notifications registered in the
 * constructor fill last_ok_event and last_err_event, which the status texts and init error
 * messages append.
 */
package no.dravivio.bs.swdl.module;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public class VINESDeviceDestination extends AbstractDestination implements NotificationListener {
    /**
     * Per-instance logger; the inner SWDLStatus also logs through it.
     */
    protected Logger log = Logger.getLogger();
    /**
     * One formatter shared by all instances, with its pattern read from the "gui.dateformat"
     * setting. SimpleDateFormat is not thread-safe, so every use goes through formatDate, which
     * locks on it.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));

    /**
     * Serialises access to the shared formatter so concurrent callers cannot corrupt its internal
     * state.
     */
    private static String formatDate(Date d) {
        synchronized (dateFormat) {
            return dateFormat.format(d);
        }
    }

    /**
     * Fills the shared serial-to-text table used by translate, sets partNumber, and registers this
     * instance for management notifications. The table is static, so every construction puts the
     * same keys again and overwrites them with identical values.
     */
    public VINESDeviceDestination() {
        SERIAL_TO_TXT.put("CAX1031826", "ESW Platform file");
        SERIAL_TO_TXT.put("CAX1031827", "ESW SC Application file");
        SERIAL_TO_TXT.put("CAX1031828", "ESW SM Application file");
        SERIAL_TO_TXT.put("CAX1031830", "KERNEL file");
        
        SERIAL_TO_TXT.put("CAA9012111", "SC 4xSTM FW definition file");
        SERIAL_TO_TXT.put("CAA9012112", "SC MAIN FW definition file");
        SERIAL_TO_TXT.put("CAA9012113", "SM 8xSTM FW definition file");
        SERIAL_TO_TXT.put("CAA9012118", "SM 32xMAP FW definition file");
        SERIAL_TO_TXT.put("CAA9012120", "SM 6xE3T3 FW definition file");
        SERIAL_TO_TXT.put("CAA9012121", "SM 63xE1 FW definition file");
        SERIAL_TO_TXT.put("CAA9012122", "SM 16xE1 FW definition file");
        SERIAL_TO_TXT.put("CAA9012125", "SM 16xE1C FW definition file");
        
        SERIAL_TO_TXT.put("45004-41", "VCT32E1 FPGA file");
        SERIAL_TO_TXT.put("45019-03", "T0H FPGA file");
        SERIAL_TO_TXT.put("45043-01", "M32S16 FPGA file");
        SERIAL_TO_TXT.put("45043-02", "MLT16M FPGA file");
        SERIAL_TO_TXT.put("45043-03", "VCT6E3 FPGA file");
        SERIAL_TO_TXT.put("45043-04", "DXC96 FPGA file");
        SERIAL_TO_TXT.put("45043-05", "BPI16 FPGA file");
        SERIAL_TO_TXT.put("45043-06", "SETSV FPGA file");
        SERIAL_TO_TXT.put("45043-07", "VCT32CES FPGA file");
        
        SERIAL_TO_TXT.put("CXP9012544", "NR definition file");
        

        // Same value as ATTR_NR_DEFINITION_FILE below.
        partNumber = "CXP9012544";
        // The filter lets through only events or alarms whose id is in idSet. A notification of
        // any other kind gets the empty id, which is not in the set, so it is rejected.
        NotificationFilter filter = new NotificationFilter() {
            private static final long serialVersionUID = -1546556665635393335L;
            Set<String> idSet = new HashSet<String>();

            {
                idSet.add("1.2.40");
                idSet.add("1.2.44");
                idSet.add("1.2.47");
                idSet.add("1.2.48");

                idSet.add("2.1.39");
                idSet.add("2.1.40");
                idSet.add("2.1.41");
            }
            @Override
            public boolean match(Notification notification) {
                // Stays empty for notifications that are neither events nor alarms, so the
                // contains check below rejects them.
                String notifId = "";
                if (notification instanceof EventNotification)
                    notifId = ((EventNotification)notification).getEventId();
                else if (notification instanceof AlarmNotification)
                    notifId = ((AlarmNotification)notification).getAlarmId();

                return idSet.contains(notifId);
            }
        };                
        // Every notification that passes the filter reaches handleNotification or
        // handleNotifications on this instance.
        BSUtil.getInstance().getMgtService().addNotificationListener(this, filter, null);
    }

    public static final String ATTR_NR_DEFINITION_NUMBER = "9012544";
    public static final String ATTR_NR_DEFINITION_FILE="CXP9012544";

    /**
     * The CLASS_* names serve two purposes: as MBean class names for queries and MOIDs, and as
     * type names in the signature arrays passed to invoke, which must match the parameter arrays
     * position by position.
     */
    protected static final String CLASS_IPADDR = "no.dravivio.im.common.IPAddress";
    protected static final String CLASS_DEVICE = "no.dravivio.im.vines.device.Device";
    protected static final String CLASS_SOFTWARE = "no.dravivio.im.vines.device.Software";
    protected static final String CLASS_REDUNDANCY = "no.dravivio.im.vines.device.Redundancy";
    protected static final String CLASS_NE_INFO = "no.dravivio.im.vines.device.NEInfo";
    protected static final String CLASS_SLOT = "no.dravivio.im.vines.shelf.Slot";
    /**
     * Prefix for slot object ids. initDownload appends the slot number, so slot 5 becomes "161:5".
     */
    protected static final String CLASS_SLOT_OID = "161:";
    protected static final String CLASS_DATE = "java.util.Date";
    protected static final String CLASS_INTEGER = "java.lang.Integer";
    protected static final String CLASS_STRING = "java.lang.String";

    /**
     * Names of operations invoked on the Software MBean. The cancel, rollback, makeSystemRedundant
     * and commitNR operations take no parameters.
     */
    protected static final String METHOD_INIT_DL = "initNRDownload";
    protected static final String METHOD_DOWNLOAD = "downloadNR";
    protected static final String METHOD_CANCEL_DL = "cancel";
    protected static final String METHOD_RESCHEDULE = "reschedule";
    protected static final String METHOD_ROLLBACK = "rollback";
    protected static final String METHOD_MK_REDUN = "makeSystemRedundant";
    protected static final String METHOD_COMMIT_NR = "commitNR";
    
    
    protected static final String ATTR_PROGRESS = "Progress";
    protected static final String ATTR_RUNNING_NR = "RunningNR";
    protected static final String ATTR_STANDBY_NR = "StandbyNR";
    protected static final String ATTR_ROLLBCK_NR = "RollbackNR";
    protected static final String ATTR_SOFTWARE = "Software";
    protected static final String ATTR_CURRENT_DL = "CurrentDownload";
    protected static final String ATTR_DL_SIZE = "TotalDownloadSize";
    protected static final String ATTR_SLOTRESULT = "SlotResult";

    protected static final String ATTR_STATUS = "Status";
    protected static final String ATTR_DL_TIME = "DownloadTime";
    protected static final String ATTR_ACT_TIME = "ActivationTime";
    protected static final String ATTR_ST_TIME = "StatusTimestamp";


    protected static final String ATTR_REDUNDANCY = "Redundancy";
    protected static final String ATTR_RED_SYSMODE = "SystemOperMode";
    protected static final String ATTR_RED_SC1 = "SysController1State";
    protected static final String ATTR_RED_SC2 = "SysController2State";
    protected static final String ATTR_RED_NR_CO = "NrCompatibility";
    protected static final String ATTR_RED_MODE_CO = "ModeCompatibility";

    protected static final String ATTR_NE_INFO = "NEInfo";
    protected static final String ATTR_IM_VERSION = "IMVersion";

    protected static final String ATTR_CDL_NRVERSION = "VersionNR";

    protected static final String ATTR_SLOT_NO = "SlotNo";
    protected static final String ATTR_TRAF_INT = "TrafficInterruption";
    protected static final String ATTR_PROT_SLOT = "ProtectedWithSlot";

    /**
     * Value of SysController1State that resolveNeEntry treats as "SC1 is active".
     */
    protected final static int SC_ACTIVE_STATE = 1;

    /**
     * Last operation started: 3 for download, 14 for rollback, 19 for alignment. getInfoTxt uses
     * it to choose the completion message when the status reaches 7.
     */
    protected int CURRENT_SW_OPER = 3;

    /**
     * Set by startDownload after downloadNR succeeds. getSoftware asks it to refresh when the
     * software list is rebuilt.
     */
    protected IDownloadStatus downloadStatus;
    /**
     * Cached list of running, standby and rollback NR entries, rebuilt by getSoftware when a
     * refresh is requested or the list is still null.
     */
    protected ArrayList<SoftwareEntry> software;
    /**
     * Both start at -1 and are only changed by resolveNeEntry. getFeatures reads them to offer
     * align (standby 16) and rollback (rollback 14), so those bits reflect the last software-list
     * refresh.
     */
    protected int standbySwStatus=-1;
    protected int rollbackSwStatus=-1;

    /**
     * One hour (60*60*1000 = 3,600,000 ms), passed to every addPolling call as the polling limit.
     */
    private long POLLING_TO = 60*60*1000l;
    /**
     * Last complete result of readNeStatus. It is returned, marked disconnected, when a later read
     * gets no status or current-download attributes.
     */
    private SWDLStatus last_reported_nestatus = null;
    /**
     * Texts from notifications. last_ok_event is appended to progress texts, and last_err_event
     * holds the latest alarm text shown on failure.
     */
    String last_ok_event = "";
    String last_err_event = "";
    /**
     * Set by cancelDownload when it cancels during initiation (status 17). It lets
     * waitForDownloadInit stop waiting when the raw status returns to 1. It is cleared when that
     * wait ends and by getInfoTxt's fallthrough.
     */
    boolean canceled_on_init = false;
    
    /**
     * Returns the cached software list and, on every call, reads the element status and pushes a
     * status entry to the polling thread. When there is no polling entry yet and the status is not
     * 0, 7 or 2, polling starts. Those are the statuses getProgress maps to progress -1. Otherwise
     * the progress is computed once and sent as direct feedback.
     */
    public ArrayList<SoftwareEntry> getSoftware(boolean refresh) {
        if (refresh || software == null) {
            // Reset before the rebuild. It is overwritten from the element status a few lines
            // below in any case.
            currentStatus = 0;
            if (downloadStatus != null) {
                downloadStatus.refreshStatus(null, this.module.getDownloadModuleId());
            }

            software = new ArrayList<SoftwareEntry>();

            ArrayList<SoftwareEntry> neEntries = getNeSoftwareEntries();
            software.addAll(neEntries);
        }

        // This read happens whether or not the list was rebuilt, so currentStatus always tracks
        // the element.
        SWDLStatus neStatus = readNeStatus();
        currentStatus = neStatus.status;

        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            // Status entries created in this class all use type 11 and carry the download module
            // id, so the polling thread can find them by module.
            statusEntry.setType(11);
            statusEntry.setModuleId(this.module.getDownloadModuleId());
            if (currentStatus != 0 && 
                    currentStatus != 7 && 
                    currentStatus != 2) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding polling-thread...");
                }
                pollingThread.addPolling(statusEntry, this.module.getDownloadModuleId(), POLLING_TO);
            }
            else {
                if (this.neModule.getFileTransferService().isImplementationRunning()
                        && this.neModule.getFileTransferService().getIsEmbeddedImplementation()) {
                }
                // Fills status, progress, text and features on the new entry from a fresh element
                // read before it is pushed.
                getProgress(statusEntry);
                pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
            }
        }
        else {
            // An entry that is already being polled is pushed as it is, without a new progress
            // read.
            pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
        }
        return software;
    }

    /**
     * Prepares a download. It resolves the file path, obtains SSH server address and keys, invokes
     * initNRDownload, starts polling and waits up to 60 s for the element to accept. It then reads
     * the download size and per-slot results into the dataset. Any failure up to the wait
     * unregisters the download from the file transfer service and is rethrown as
     * AttributesOperationException.
     */
    public void initDownload(DownloadDataSet dataset) {
        // Marks the operation as a download so the completion text reads as a download result.
        this.CURRENT_SW_OPER = 3;
        log.debug("initDownload");
        FileTransferService fts = this.neModule.getFileTransferService();
        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
        // Defaults for the dataset keys. SlotResult and DownloadSize are replaced with the values
        // read after initiation.
        dataset.put("DownloadTime", new Date(0));
        dataset.put("ActivationTime", new Date(0));
        dataset.put("SlotResult", new HashMap<>());
        dataset.put("DownloadSize", new Integer(0));

        SoftwareEntry se = (SoftwareEntry)dataset.get("SoftwareEntry");

        // where the file is now.
        String fileName = se.getActualLocation();
        // where the file should be downloaded - archive name.
        String archName = se.getArchive();

        // Without an archive the current location is both the file to send and the registered
        // name. With one, the archive is registered and getLocation() supplies the path.
        if (archName == null) {
            archName = fileName;
        }
        else {
            fileName = se.getLocation();
        }

        // Trims the path, then escapes inner spaces with a backslash. "my file.bin" becomes "my\
        // file.bin". StringTokenizer collapses runs of spaces, so "a  b" becomes "a\ b".
        fileName = fileName.trim();
        String newFileName="";
        StringTokenizer rpl_space = new StringTokenizer(fileName, " ");
        while (rpl_space.hasMoreTokens()) {
            newFileName += rpl_space.nextToken();
            if (rpl_space.hasMoreTokens()) {
                newFileName += "\\ ";
            }
        }
        fileName = new String(newFileName);

        // for testing only...
        Env testSwEnv = this.neModule.getConfig().getEnv("VINES.TESTSW");
        // The force flag is 1 unless VINES.TESTSW FORCED is exactly "false", which gives 2.
        Integer force = new Integer(1);
        String frcStr = testSwEnv.getString("FORCED");
        if ("false".equals(frcStr)) {
            force = new Integer(2);
        }

        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;

        String useTestServer = testSwEnv.getString("TEST_SERVER");
        // With TEST_SERVER "true", the server address, port, user and both keys come from the test
        // configuration, and the keys are read from the named files. No download is registered in
        // this case.
        if ("true".equals(useTestServer)) {
            serip = new IPAddress(testSwEnv.getString("SERIP"));
            serp = new Integer(testSwEnv.getString("SERPO"));
            user = testSwEnv.getString("SERUS");
            serrsa = readFrom(testSwEnv.getString("SERKEY"));
            prirsa = readFrom(testSwEnv.getString("PRIKEY"));
        }
        else {
            // Throws before anything is registered if the SSH server cannot be started.
            verifyFtsRunning(fts);
            String serverAddress = fts.accessibleServerIP(myIf);
            serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress));
            serp = VINESNEModule.extractServerPort(serverAddress);
            // Registers the archive for this local interface. The returned map supplies the host
            // key and private key as bytes, plus the user name.
            Map<String, Object> keyMap = fts.registerDownload(myIf, "NR", archName);
            serrsa = new String((byte[])keyMap.get("host-key"));
            prirsa = new String((byte[])keyMap.get("private-key"));
            user = (String)keyMap.get("user-name");
        }

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        // Order must match sigs and the initNRDownload operation: file, IP, port, user, host key,
        // an empty string, private key, force flag.
        Object[] prms = {
                fileName,
                serip,
                serp,
                user,
                serrsa,
                "",
                prirsa,
                force
        };
        String[] sigs = {
                CLASS_STRING,
                CLASS_IPADDR,
                CLASS_INTEGER,
                CLASS_STRING,
                CLASS_STRING,
                CLASS_STRING,
                CLASS_STRING,
                CLASS_INTEGER
        };
        try{
            if (log.isDebugEnabled()) {
                log.debug("FILENAME : '" + fileName + "'");
            }
            // Polling starts only after the element accepts the call, and the wait below throws if
            // initiation fails or times out. That exception is caught here and wrapped again with
            // its message kept.
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_INIT_DL, prms, sigs);
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            pollingThread.addPolling(se, this.module.getDownloadModuleId(), POLLING_TO);
            String errMsg="Unable to initiate download of " + se.name + " - ICS " + se.getVersion();
            waitForDownloadInit(60*1000, errMsg);
        }
        catch (Exception ex){
            log.error("initNRDownload failed.", ex);
            fts.unRegisterDownload(myIf);
            throw new AttributesOperationException(ex.getMessage());
        }

        Integer totalFileSize = new Integer(0);
        HashMap<MOID, AttributeList> slotResult = new HashMap<MOID, AttributeList>();

        // Best effort. Errors reading the size or slot table are only logged, and the dataset
        // keeps size 0 and an empty slot map.
        MOID cdlMoid = getCurrentDownloadMoid(swdlMoid);
        if (cdlMoid != null) {
            try {
                Object tfsTest = bsUtil.getMgtService().getAttribute(cdlMoid, ATTR_DL_SIZE);
                if (tfsTest != null && tfsTest instanceof AxxInteger) {
                    totalFileSize = new Integer(((AxxInteger)tfsTest).value());
                }

                Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid, ATTR_SLOTRESULT);
                if (srTest != null && srTest instanceof AttRef) {
                    MOID tableMoid = ((AttRef)srTest).getMoid();
                    AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
                    // Rows are fetched 30 at a time. Each row's integer SlotNo is replaced with a
                    // Slot MOID, so slot 3 becomes the MOID with id "161:3" on the row's resource.
                    AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_SLOT_NO, ATTR_TRAF_INT});
                    while (iter.hasNext()) {
                        Object[] next_n = iter.next_n(30);
                        for (int i=0; i<next_n.length; i++) {
                            MoAttributeList next = (MoAttributeList)next_n[i];

                            AxxInteger snr = (AxxInteger)next.getValue(ATTR_SLOT_NO);
                            MOID sMoid = new MOID(CLASS_SLOT, CLASS_SLOT_OID + snr, next.getMOID().getResourceId());
                            // add refer MOID instead of the plain number.
                            next.removeAttribute(ATTR_SLOT_NO);
                            next.add(ATTR_SLOT_NO, sMoid);

                            // Keyed by the slot-result row MOID, with the rewritten attribute list
                            // as value.
                            slotResult.put(next.getMOID(), next.getAttributeList());
                        }
                    }
                }

            }
            catch (Exception ex) {
                log.error("Unable to info from 'CurrentDownload'", ex);
            }
        }

        dataset.put("SlotResult", slotResult);
        dataset.put("DownloadSize", totalFileSize);

        // Reads the status again so the entry and currentStatus reflect the element after
        // initiation.
        SWDLStatus neStatus = readNeStatus();

        se.setStatus(neStatus.status);
        this.currentStatus = se.getStatusInt();
        if (se.moduleId == null) {
            se.moduleId = this.module.getDownloadModuleId();
        }

        // commit_supported is true when the element's IM version does not start with "1.0". Only
        // then does startDownload pass a commit time of 60 instead of null.
        if (neStatus.commit_supported) {
            dataset.put("NrCommitTime", new Integer(60));
        }
    }

    /**
     * Tries once to start a file transfer service that is not running. If it is still down, it
     * throws with a hint based on whether the implementation is embedded. When that flag cannot be
     * read, the hint is left out.
     */
    private void verifyFtsRunning(FileTransferService fts) {
        // verify that it is running....
        if (!fts.isImplementationRunning()) {
            // try to start it...
            try {
                fts.startImplementation();
            }
            catch (Exception ex) {
                log.error("Uable to start SSH Server.", ex);
            }
        }
        if (!fts.isImplementationRunning()) {
            String msg = "Unable to start SSH Server.\n";
            Boolean internal = null;
            try{
                internal = fts.getIsEmbeddedImplementation();
            }
            catch (Exception e) {}

            if (internal != null) {
                if (internal) {
                    msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
                }
                else {
                    msg += "The system was not able to contact the external SSH Server.\n";
                }
            }
            msg += "Please verify the SSH Server settings.";
            throw new AttributesOperationException(msg);
        }
    }

    /**
     * Number of SlotResult rows at which waitForDownloadInit accepts raw status 2 as ready. It is
     * protected, so a subclass can override the count.
     */
    protected int getSlotResultFinishedSize() {
    	return 6;
    }
    
    /**
     * Polls the Software MBean's raw Status and the SlotResult row count about once a second until
     * maxMs has passed. These are the element's own Status values, not converted the way
     * readNeStatus converts them. Raw 2 with the finished row count ends the wait successfully,
     * and raw 11 ends it as a failure. Raw 1 after a cancel during initiation ends it without
     * error. Any other value is logged and waiting continues.
     */
    private void waitForDownloadInit(long maxMs, String errorMsg) {
        // wait until SoftwareStatus becomes downloading or alternatively failed.
        BSUtil bsUtil = BSUtil.getInstance();
        MOID swMoid = getSWDLMoid();
        MOID cdlMoid = getCurrentDownloadMoid(swMoid);
        boolean exit=false;
        boolean timedout=false;
        boolean failed=false;
        long stopTime = System.currentTimeMillis() + maxMs;
        // Cleared so the failure message carries only alarms that arrive during this wait.
        this.last_err_event = "";
        while (!exit) {
            try {
                int srSize = 0;
                Object stateAttr = bsUtil.getMgtService().getAttribute(swMoid, ATTR_STATUS);

                Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid, ATTR_SLOTRESULT);
                if (srTest != null && srTest instanceof AttRef) {
                    MOID tableMoid = ((AttRef)srTest).getMoid();
                    AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
                    AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_SLOT_NO, ATTR_TRAF_INT, ATTR_PROT_SLOT});
                    while (iter.hasNext()) {
                        Object[] next_n = iter.next_n(30);
                        // Holds the length of the last batch of up to 30 rows. That equals the row
                        // count for tables of up to 30 rows, which covers the finished size of 6.
                        srSize = next_n.length;
                    }
                }

                if (stateAttr != null && stateAttr instanceof AxxEnum) {
                    int stateVal = ((AxxEnum)stateAttr).value();
                    if (stateVal == 2 && srSize == getSlotResultFinishedSize()) {
                    	exit=true;
                    }
                    else if (stateVal != 2) {
                        if (stateVal == 11) {
                            exit=true;
                            failed=true;
                        }
                        else if (stateVal == 1 && this.canceled_on_init) {
                            exit=true;
                        }
                        else {
                            log.error("waitForDownloadInit: Got unexpected 'Status':" + ((AxxEnum)stateAttr).getLabel());
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Read errors are logged and count as "not yet": the loop keeps waiting until the
                // deadline.
                log.error("Unable to read 'Status'", ex);
            }
            if (!exit) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie) {}
                // The deadline is checked after each sleep, so a wait can run up to about one
                // second past maxMs.
                if (stopTime < System.currentTimeMillis()) {
                    exit = true;
                    timedout = true;
                    failed = true;
                }
            }
        }
        // A timeout and a raw status 11 both end here. Each clears the cancel flag and throws
        // errorMsg with any alarm text received.
        if (failed) {
            this.canceled_on_init = false;
            if (timedout) {
                String details = "\nOperation timed out.\n" + this.last_err_event;
                throw new AttributesOperationException(errorMsg + details);
            }
            // if we get here with last_err_event == "", wait 2 secs., the alarm has probably not arrived.
            if ("".equals(this.last_err_event)) {
                try { Thread.sleep(2000); } catch (InterruptedException ie) {}
            }
            throw new AttributesOperationException(errorMsg+"\n"+this.last_err_event);
        }
        // Reached only on a non-failing exit. A failing exit clears the flag before it throws.
        this.canceled_on_init = false;
    }

    /**
     * Returns the file's text from a single read of up to 2048 characters. A missing file is
     * logged as a warning, and a read error is logged. In both cases the result is the empty
     * string.
     */
    private String readFrom(String fileName) {
        String retval = "";
        File idFile = new File(fileName);
        String test = idFile.getAbsolutePath();
        if (idFile.exists()) {
            char[] buf = new char[2048];
            try (FileReader reader = new FileReader(idFile)) {
                int len = reader.read(buf);
                retval = new String(buf, 0, len);
            }
            catch (Exception ex) {
                log.error(fileName + " read error", ex);
            }
        }
        else {
            log.warn(fileName + " does not exist (" + test + ")");
        }
        return retval;
    }

    /**
     * Schedules the prepared download through downloadNR. A missing time becomes epoch 0.
     * Activation is moved forward when it is earlier than the download, so a download at 10:00
     * with activation at 09:00 sends activation 10:00. NrCommitTime is null unless initDownload
     * found commit support.
     */
    public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {
        Date downloadTime = (Date)dataset.get("DownloadTime");
        Date activationTime = (Date)dataset.get("ActivationTime");

        if (downloadTime == null)
            downloadTime = new Date(0);

        if (activationTime == null)
            activationTime = new Date(0);

        if (downloadTime.getTime() > activationTime.getTime())
            activationTime = downloadTime;

        Integer commitValue = (Integer)dataset.get("NrCommitTime");
        
        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        Object[] prms = {
                downloadTime,
                activationTime,
                commitValue
        };
        String[] sigs = {
                "java.util.Date",
                "java.util.Date",
                CLASS_INTEGER
        };
        try{
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_DOWNLOAD, prms, sigs);
            // Stored only after the invocation succeeds, so a failed start leaves the previous
            // status object in place.
            this.downloadStatus = status;
        }
        catch (Exception ex){
            log.error("downloadNR failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    /**
     * Stops any polling, shows status 18 with progress -2 and unregisters the file transfer. The
     * cancel operation is invoked on the element only when its status is 17, 10, 3, 4 or 12.
     * Afterwards the entry is refreshed from the element and pushed, on success and on failure
     * alike.
     */
    public void cancelDownload(DownloadDataSet dataSet) {

        // Read before polling stops, so the decision below uses the status from before the cancel
        // feedback.
        SWDLStatus neStatus = readNeStatus();
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry != null) {
            pollingThread.stopPolling(statusEntry);
        }
        else
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(this.module.getDownloadModuleId());
        }

        statusEntry.setProgress(-2);
        statusEntry.setStatus(18);
        statusEntry.setAdditionalStatusInfo("Cancelling current download operation....");
        pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
        this.neModule.getFileTransferService().unRegisterDownload(myIf);


        int _status = neStatus.status;
        if (_status == 17 ||
                _status == 10 ||
                _status == 3 ||
                _status == 4 ||
                _status == 12) {

            // Cancelling during initiation lets a concurrent waitForDownloadInit treat the raw
            // status returning to 1 as the end of the wait.
            if (_status == 17) {
                this.canceled_on_init = true;
            }
            BSUtil bsUtil = BSUtil.getInstance();
            MOID swdlMoid = getSWDLMoid();
            Object[] prms = {};
            String[] sigs = {};
            try{
                bsUtil.getMgtService().invoke(swdlMoid, METHOD_CANCEL_DL, prms, sigs);
            }
            catch (Exception ex){
                log.error("cancelDownload failed.", ex);
                getProgress(statusEntry);
                pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
                throw new AttributesOperationException(ex.getMessage());
            }
        }
        getProgress(statusEntry);
        pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
    }

    /**
     * Sends new download and activation times through the reschedule operation. A time missing
     * from the dataset is taken from the element's current schedule. When an entry was already
     * being polled, its next poll is set to 0 so the new schedule is picked up. A temporary entry
     * only gets direct feedback.
     */
    private void reschedule(DownloadDataSet dataset) {

        boolean resetPollDelay=true;

        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry == null) {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(this.module.getDownloadModuleId());

        	resetPollDelay=false;
        }

        Date downloadTime = (Date)dataset.get("DownloadTime");
        Date activationTime = (Date)dataset.get("ActivationTime");

        if (downloadTime == null || activationTime == null) {
        	SWDLStatus nestat=readNeStatus();
        	if (downloadTime == null)
            	downloadTime = nestat.dlTime;
        	if (activationTime == null)
        		activationTime = nestat.actTime;
        }
        // May be null. It is passed through as it is, as in startDownload.
        Integer commitValue = (Integer)dataset.get("NrCommitTime");
        
        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        Object[] prms = {
                downloadTime,
                activationTime,
                commitValue
        };
        String[] sigs = {
                CLASS_DATE,
                CLASS_DATE,
                CLASS_INTEGER
        };
        try{
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_RESCHEDULE, prms, sigs);
            if (resetPollDelay) {
            	pollingThread.setNextPollingTime(statusEntry, 0);
            }
            getProgress(statusEntry);
            pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
        }
        catch (Exception ex){
            log.error("reschedule failed.", ex);
            getProgress(statusEntry);
            pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    /**
     * Starts rollback to the previous NR. The operation code becomes 14, so the completion text
     * reports a rollback, and old event texts are cleared. Feedback with status 14 is pushed
     * before the call. Polling starts only when no entry was being polled already.
     */
    private void rollback(DownloadDataSet dataset) {
        CURRENT_SW_OPER = 14;
        this.last_ok_event = "";
        this.last_err_event = "";
        boolean startPolling = false;
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(this.module.getDownloadModuleId());
            statusEntry.setProgress(-2);

            startPolling = true;
        }

        statusEntry.setStatus(14);
        statusEntry.setAdditionalStatusInfo("Rolling back to previous NR....");
        pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        Object[] prms = {};
        String[] sigs = {};
        try{
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_ROLLBACK, prms, sigs);
            if (startPolling) {
                pollingThread.addPolling(statusEntry, this.module.getDownloadModuleId(), POLLING_TO);
            }
        }
        catch (Exception ex){
            log.error("rollback failed.", ex);
            getProgress(statusEntry);
            pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    /**
     * Aligns the NR on the standby SC card through makeSystemRedundant. The operation code becomes
     * 19 and the event texts are cleared. Status 13 is pushed first, and polling is added after
     * the call whether or not an entry already existed.
     */
    private void alignNr(DownloadDataSet dataset) {
        CURRENT_SW_OPER = 19;
        this.last_err_event = "";
        this.last_ok_event = "";

        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(this.module.getDownloadModuleId());
            statusEntry.setProgress(-2);
        }
        statusEntry.setStatus(13);
        statusEntry.setAdditionalStatusInfo("Aligning NR on standby SC card...");
        pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        Object[] prms = {};
        String[] sigs = {};
        try{
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_MK_REDUN, prms, sigs);
            pollingThread.addPolling(statusEntry, this.module.getDownloadModuleId(), POLLING_TO);
        }
        catch (Exception ex){
            log.error("alignNr failed.", ex);
            getProgress(statusEntry);
            pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    
    
    /**
     * Commits the downloaded NR, showing status 20 and, for a new entry, progress 95 before the
     * call. Unlike the other commands, a failure here rethrows without pushing refreshed feedback.
     */
    private void commitNr(DownloadDataSet dataset) {
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
        if (statusEntry == null) {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(this.module.getDownloadModuleId());
            statusEntry.setProgress(95);
        }
        statusEntry.setStatus(20);
        statusEntry.setAdditionalStatusInfo("Commiting downloaded NR.");
        pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
        
        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        Object[] prms = {};
        String[] sigs = {};
        try{
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_COMMIT_NR, prms, sigs);
            pollingThread.addPolling(statusEntry, this.module.getDownloadModuleId(), POLLING_TO);
        }
        catch (Exception ex){
            log.error("commitNr failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    
    /**
     * Overload that does nothing here. Downloads go through initDownload and
     * startDownload(DownloadDataSet, IDownloadStatus).
     */
    public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) {}

    /**
     * Computes display progress from a fresh element read. The element's percentage is scaled to
     * 70% and then offset by status. For progress 50 that gives 35: status 3, 10, 17 or 12 gives
     * 37, status 13 gives 45, status 20 gives 60. Statuses 0, 2 and 7 give -1, and 14 and 19 give
     * -2. Other statuses, such as 4, keep the scaled value. It also writes status, text, features
     * and name into se, and may delay se's next poll.
     */
    public int getProgress(SoftwareEntry se) {
        SWDLStatus neStatus = readNeStatus();
        int dlprgr = neStatus.progress;
        int prgr = (int) (dlprgr * 0.7);

        switch (neStatus.status) {
            case 0: {
                prgr = -1;
                break;
            }
            case 2:
            case 7: {
                prgr = -1;
                break;
            }
            case 3:
            case 10:
            case 17: {
                prgr += 2;
                break;
            }
            case 12: {
                prgr += 2;
                break;
            }
            case 13: {
                prgr += 10;
                break;
            }
            case 14:
            case 19: {
                prgr = -2;
                break;
            }
            case 20: {
                prgr += 25;
                break;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("returning progress (" + prgr + "%)");
        }
        // A status change drops the previous status's event text so it is not appended to the new
        // state's message.
        if (this.currentStatus != neStatus.status) {
            this.last_ok_event = "";
        }

        this.currentStatus = neStatus.status;
        se.setStatus(neStatus.status);
        se.setProgress(prgr);

        String connected = "";
        if (!neStatus.connected) {
            // connected is false only when readNeStatus returned its cached result after a failed
            // read.
            connected = " (NE is rebooting)";
        }
        se.setAdditionalStatusInfo(neStatus.getInfoTxt() + connected);
        se.setFeatures(neStatus.getFeatures());
        String nrName = neStatus.currentDownloadNrInfo();
        // "---" means no version was read and is shown as it is. Otherwise the version is
        // prefixed, for example "Network Release " followed by it.
        if (!"---".equals(nrName)) {
            nrName = "Network Release " + nrName;
        }
        se.name = nrName;

        long next_poll = 0;
        Date next_state_date = null;
        // Only waiting states have a known next transition: scheduled download (10), scheduled
        // activation (12) and pending commit (20).
        switch (neStatus.status) {
            case 10:
                next_state_date = neStatus.dlTime;
                break;
            case 12:
                next_state_date = neStatus.actTime;
                break;
            case 20:
                // For the auto-commit.
                next_state_date = new Date(neStatus.commit_time);
                break;
        }
        if (next_state_date != null) {
            Date currNeTime = neModule.getNeTime();
            // Measured against the element's clock, since the schedule times are element times.
            // next_poll stays 0 when the change is at most three minutes away or already past, for
            // example a commit time of -1.
            long timeToStateChange = next_state_date.getTime() - currNeTime.getTime();
            if (timeToStateChange > (3*60*1000)) {
                // We should not check again until 1 minute before....
                next_poll = System.currentTimeMillis() + (60*1000);
            }
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            pollingThread.setNextPollingTime(se, next_poll);
        }
        return prgr;
    }

    /**
     * Uploads and configuration are not supported here. getConfig always returns null.
     */
    public void startUpload(SoftwareEntry entry, IDownloadStatus status) {}

    public void startUpload(DownloadDataSet ds, IDownloadStatus status) {}
    public void setConfig(Env config) {}
    public Env getConfig(Env config){return null;}

    /**
     * Invokes nodeRestart on the element's single Device MBean. Operation and MBean errors are
     * only logged, and nothing is invoked when there is not exactly one device. The result is true
     * in all these cases.
     */
    public boolean restart(Date resetTime) {
        BSUtil mgtUtil = BSUtil.getInstance();
        MOID deviceMoid = new MOID(CLASS_DEVICE, null, this.ne.getResourceId());
        MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
        if (dlist.size() ==1){
            try {
                mgtUtil.getMgtService().invoke((MOID)dlist.get(0), "nodeRestart", new Object[0], new String[0]);
            }
            catch (OperationException oe) {
                log.error("restart failed", oe);
            } catch (MBeanException e) {
                log.error("restart failed", e);
            }
        }

        return true;
    }

    @Override
    public boolean invoke(DownloadDataSet dataset) {
        Integer commandId = (Integer)dataset.get("Command");
        if (commandId != null) {
            switch (commandId.intValue()) {
                case 256:
                case 512:
                case 768:
                case 65536:
                case 65792:
                case 66048:
                case 66304:
                    reschedule(dataset);
                    return true;
                case 1024:
                    cancelDownload(dataset);
                    return true;
                case 4096:
                    rollback(dataset);
                    return true;
                case 8192:
                    alignNr(dataset);
                    return true;
                case 32768:
                    commitNr(dataset);
                    return true;
                default :
                    log.warn("invoke : Unhandled command id " + commandId);
            }
        }
        return false;
    }


    /**
     * Reads the Software MBean's status, progress, times and running NR, the current download's NR
     * version and the IM version in one batch. The results come back in that order. If the element
     * cannot be reached and an earlier result exists, that result is returned marked disconnected.
     * Any other error in the steps below is logged, and the defaults set here are returned (status
     * 0, progress -2) without updating the cache.
     */
    private SWDLStatus readNeStatus() {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer", true);

        SWDLStatus retval = new SWDLStatus();
        retval.status = 0;
        retval.progress = -2;

        MOID swMoid = getSWDLMoid();
        MOID cdlMoid = getCurrentDownloadMoid(swMoid);
        MOID infMoid = getNeInfoMoid();
        try {
            Batch neStatus = new Batch();
            neStatus.getAttributes(swMoid, new String[]{ATTR_PROGRESS, ATTR_STATUS, ATTR_DL_TIME, ATTR_ACT_TIME, ATTR_ST_TIME, ATTR_RUNNING_NR});
            neStatus.getAttributes(cdlMoid, new String[]{ATTR_CDL_NRVERSION});
            neStatus.getAttributes(infMoid, new String[]{ATTR_IM_VERSION});
            AttributeList statAtts = null;
            AttributeList cdlAtts = null;
            AttributeList nifAtts = null;
            try{
                mgtServer.executeBatch(neStatus);
                statAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(0)).getResult();
                cdlAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(1)).getResult();
                nifAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(2)).getResult();
            }
            catch (EquipmentCommunicationException ece) {
                // Not connected, just continue with the 'statAtts==null|cdlAtts==null' handler below.
            }
            catch (Exception ex) {
                log.error("readNeStatus:Unexpected error", ex);
            }

            // Only the status and current-download lists are checked here. A missing NE-info list
            // is left to the extraction below.
            if ((statAtts == null || cdlAtts == null) && last_reported_nestatus != null) {
                last_reported_nestatus.connected = false;
                return last_reported_nestatus;
            }

            Object im_version = extractAttributeValue(nifAtts, ATTR_IM_VERSION);
            if (im_version != null && im_version instanceof String) {
                String im_ver_str = (String)im_version;
                // ensure that we don't commit during 1.0.x
                if (!im_ver_str.startsWith("1.0")) {
                    retval.commit_supported=true;
                }
                retval.imVersion = im_ver_str;
            }

            Object prgr = extractAttributeValue(statAtts, ATTR_PROGRESS);
            if (prgr != null && prgr instanceof Integer) {
                retval.progress = ((Integer)prgr).intValue();
            }
            Object stat = extractAttributeValue(statAtts, ATTR_STATUS);
            if (stat != null && stat instanceof AxxEnum) {
                // Converts the element's Status into the status numbers used by SoftwareEntry and
                // the rest of this class.
                int tmn_stat = VINESNEModule.swdlStatusToSoftwareEntryStatus(((AxxEnum)stat).value());
                // An installed NR may still be awaiting commit.
                if (tmn_stat == 7) {
                    // Give the NE some time if its IM version has changed.
                    if (last_reported_nestatus != null && !Objects.equals(last_reported_nestatus.imVersion, retval.imVersion)) {
                    	// Waits 5 s before asking for the commit time when the IM version differs
                    	// from the last report.
                    	try {Thread.sleep(5000);} catch (Exception ex) {}
                    }
                    Long ct = (Long)mgtServer.invoke(getSWDLMoid(), "readCommitTime", new Object[0], new String[0]);
                    // A nonzero commit time turns the completed status 7 into 20.
                    // SWDLStatus.commitTime reads -1 as manual commit and a positive value as the
                    // auto-commit time.
                    if (ct.longValue() != 0) {
                    	retval.commit_time = ct.longValue();
                    	tmn_stat = 20;
                    }
                }
                retval.status = tmn_stat;
            }
            
            Object dlTime = extractAttributeValue(statAtts, ATTR_DL_TIME);
            if (dlTime != null && dlTime instanceof Date) {
                retval.dlTime = (Date)dlTime;
                // Values of 1000 ms after the epoch or less are treated as "not scheduled" and set
                // to epoch 0, which downloadTime() and activationTime() show as empty.
                if (retval.dlTime.getTime() <= 1000) {
                    retval.dlTime = new Date(0);
                }
            }

            Object actTime = extractAttributeValue(statAtts, ATTR_ACT_TIME);
            if (actTime != null && actTime instanceof Date) {
                retval.actTime = (Date)actTime;
                if (retval.actTime.getTime() <= 1000) {
                    retval.actTime = new Date(0);
                }
            }

            Object stTime = extractAttributeValue(statAtts, ATTR_ST_TIME);
            if (stTime != null && stTime instanceof Date) {
                retval.stTime = (Date)stTime;
            }

            Object version = null;
            // With status 0 or 7 the running NR is reported. In any other state the version of the
            // download in progress is reported.
            if (retval.status != 0 && retval.status != 7) {
                version = extractAttributeValue(cdlAtts, ATTR_CDL_NRVERSION);
            }
            else {
                version = extractAttributeValue(statAtts, ATTR_RUNNING_NR);
            }

            if (version != null && version instanceof String) {
                String dlVersion = VINESNEModule.resolveSWVersion((String) version);
                retval.nrVersion = dlVersion;
            }

            // The cache is replaced only after a read reaches this point.
            this.last_reported_nestatus = retval;
        }
        catch (Exception ex) {
            log.error("Unable to read 'Progress' and 'Status'", ex);
        }
        return retval;
    }

    /**
     * Returns the named attribute's value, or null when the attribute is not in the list.
     */
    private Object extractAttributeValue(AttributeList list, String attName) {
        Attribute att = list.getAttribute(attName);
        if (att != null) {
            return att.getValue();
        }
        return null;
    }

    /**
     * Builds up to three entries in the order running, standby, rollback, each left out when its
     * NR id is missing or empty. The SC1 redundancy state is merged into the same attribute list
     * so resolveNeEntry can use it. Read errors are logged, and the affected attributes are simply
     * absent.
     */
    private ArrayList<SoftwareEntry> getNeSoftwareEntries() {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer", true);
        MOID swMoid = getSWDLMoid();

        AttributeList swAttList = null;
        if (swMoid != null) {
            try {
                String[] swAtts = new String[]{ATTR_RUNNING_NR, ATTR_STANDBY_NR, ATTR_ROLLBCK_NR};
                swAttList = mgtServer.getAttributes(swMoid, swAtts);
            }
            catch (Exception ex) {
                log.error("Unable to read 'RunningNR' & 'StandbyNR", ex);
            }
        }

        MOID redMoid = getRedundancyMoid();
        AttributeList redAttList = null;
        if (redMoid != null) {
            try {
                String[] redAtts = new String[]{ATTR_RED_SC1};
                redAttList = mgtServer.getAttributes(redMoid, redAtts);
                if (swAttList == null)
                    swAttList = new AttributeList();
                swAttList.addAll(redAttList);
            }
            catch (Exception ex) {
                log.error("Unable to read redundancy attributes", ex);
            }
        }

        SoftwareEntry nrEntry = resolveNeEntry(swAttList, ATTR_RUNNING_NR);
        SoftwareEntry sbEntry = resolveNeEntry(swAttList, ATTR_STANDBY_NR);
        SoftwareEntry rbEntry = resolveNeEntry(swAttList, ATTR_ROLLBCK_NR);

        ArrayList<SoftwareEntry> holder = new ArrayList<SoftwareEntry>();
        if (nrEntry != null)
            holder.add(nrEntry);

        if (sbEntry != null)
            holder.add(sbEntry);

        if (rbEntry != null)
            holder.add(rbEntry);

        return holder;
    }

    /**
     * Turns one NR attribute into an entry and records standby and rollback state for getFeatures.
     * SC1 counts as active unless its state is known and differs from 1. The running NR is type 18
     * (19 when SC1 is not active) with status 1. Standby becomes type 19 when SC1 is active, with
     * status 15 when its version equals the running one and 16 otherwise. Rollback becomes type 17
     * with status 0 when equal and 14 otherwise. A missing running NR counts as "different",
     * though rollback then keeps type 18.
     */
    private SoftwareEntry resolveNeEntry(AttributeList neAtts, String attName) {
        SoftwareEntry se = null;

        if (neAtts != null) {
            boolean sc1Active = true;
            Attribute sc1State = neAtts.getAttribute(ATTR_RED_SC1);
            if (sc1State != null && sc1State.getValue() instanceof AxxEnum) {
                AxxEnum sc1StateVal = (AxxEnum)sc1State.getValue();
                sc1Active = sc1StateVal.value() == SC_ACTIVE_STATE;
            }
            Attribute att = neAtts.getAttribute(attName);
            if (att != null) {
                String softwareId = (String)att.getValue();
                if (softwareId != null && softwareId.length() > 0) {

                    String softwareName = VINESNEModule.resolveSWName(softwareId);
                    String softwareVersion = VINESNEModule.resolveSWVersion(softwareId);

                    se = new SoftwareEntry();
                    se.setType(18);
                    se.setName(softwareName);
                    se.setVersion(softwareVersion);
                    se.setLocation("On equipment");

                    if (attName.equals(ATTR_RUNNING_NR)) {
                        se.setStatus(1);
                        if (!sc1Active)
                            se.setType(19);
                    }
                    else {
                        boolean isStdby = attName.equals(ATTR_STANDBY_NR);
                        Attribute running = neAtts.getAttribute(ATTR_RUNNING_NR);
                        if (running != null) {
                            String runningId = (String)running.getValue();
                            String runningVer = VINESNEModule.resolveSWVersion(runningId);
                            if (softwareVersion.equals(runningVer)) {
                                if (isStdby) {
                                    if (sc1Active) {
                                        se.setType(19);
                                    }
                                    se.setStatus(15);
                                    this.standbySwStatus = 15;
                                }
                                else {
                                    se.setType(17);
                                    se.setStatus(0);
                                    this.rollbackSwStatus = 0;
                                }
                            }
                            else {
                                if (isStdby) {
                                    if (sc1Active) {
                                        se.setType(19);
                                    }
                                    se.setStatus(16);
                                    this.standbySwStatus = 16;
                                }
                                else {
                                    se.setType(17);
                                    se.setStatus(14);
                                    this.rollbackSwStatus = 14;
                                }
                            }
                        } else {
                            if (isStdby) {
                                if (sc1Active) {
                                    se.setType(19);
                                }
                                se.setStatus(16);
                                this.standbySwStatus = 16;
                            }
                            else {
                                se.setStatus(14);
                                this.rollbackSwStatus = 14;
                            }
                        }
                    }
                }
                else {
                    if (attName.equals(ATTR_ROLLBCK_NR)) {
                        this.rollbackSwStatus = 0;
                    }
                    else if (attName.equals(ATTR_STANDBY_NR)) {
                        this.standbySwStatus = 0;
                    }
                }
            }
        }
        return se;
    }

    /**
     * Finds the element's Software MBean. It uses a single direct query match first, else the
     * Software reference of the element's single Device. It returns null when neither works or a
     * lookup throws. Callers call this on each use instead of caching the result.
     */
    private MOID getSWDLMoid() {
        BSUtil mgtUtil = BSUtil.getInstance();

        try {
            MOID swMoidGhost = new MOID(CLASS_SOFTWARE, null, this.ne.getResourceId());
            MOIDList list = mgtUtil.getMgtService().queryMBeans(swMoidGhost);

            if (list.size() == 1) {
                return (MOID)list.get(0);
            }

            // get the device MBean.
            MOID deviceMoid = new MOID(CLASS_DEVICE, null, this.ne.getResourceId());
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() != 1)
                return null;

            deviceMoid = (MOID)dlist.get(0);

            AttRef sw = (AttRef)mgtUtil.getAttribute(deviceMoid, ATTR_SOFTWARE);
            if (sw == null)
                return null;

            return sw.getMoid();
        }
        catch (Exception ex) {
            log.error("Unable to get the SWDL MOID", ex);
        }
        return null;
    }

    /**
     * Same lookup as getSWDLMoid for the Redundancy MBean, through the Device's Redundancy
     * reference.
     */
    private MOID getRedundancyMoid() {
        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            MOID redMoidGhost = new MOID(CLASS_REDUNDANCY, null, this.ne.getResourceId());
            MOIDList list = mgtUtil.getMgtService().queryMBeans(redMoidGhost);

            if (list.size() == 1) {
                return (MOID)list.get(0);
            }

            // get the device MBean.
            MOID deviceMoid = new MOID(CLASS_DEVICE, null, this.ne.getResourceId());
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() != 1)
                return null;

            deviceMoid = (MOID)dlist.get(0);

            AttRef red = (AttRef)mgtUtil.getAttribute(deviceMoid, ATTR_REDUNDANCY);
            if (red == null)
                return null;

            return red.getMoid();
        }
        catch (Exception ex) {
            log.error("Unable to get the Redundancy MOID", ex);
        }
        return null;
    }

    /**
     * Same lookup as getSWDLMoid for the NEInfo MBean, through the Device's NEInfo reference.
     */
    private MOID getNeInfoMoid() {
        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            MOID redMoidGhost = new MOID(CLASS_NE_INFO, null, this.ne.getResourceId());
            MOIDList list = mgtUtil.getMgtService().queryMBeans(redMoidGhost);

            if (list.size() == 1) {
                return (MOID)list.get(0);
            }

            // get the device MBean.
            MOID deviceMoid = new MOID(CLASS_DEVICE, null, this.ne.getResourceId());
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() != 1)
                return null;

            deviceMoid = (MOID)dlist.get(0);

            AttRef info = (AttRef)mgtUtil.getAttribute(deviceMoid, ATTR_NE_INFO);
            if (info == null)
                return null;

            return info.getMoid();
        }
        catch (Exception ex) {
            log.error("Unable to get the Redundancy MOID", ex);
        }
        return null;
    }

    /**
     * Follows the Software MBean's CurrentDownload reference. Errors are logged and return null.
     */
    private MOID getCurrentDownloadMoid(MOID swdlMoid) {
        try {
            BSUtil mgtUtil = BSUtil.getInstance();
            AttRef cdl = (AttRef)mgtUtil.getAttribute(swdlMoid, ATTR_CURRENT_DL);
            if (cdl == null)
                return null;

            return cdl.getMoid();
        }
        catch (Exception ex) {
            log.error("Unable to get the CurrentDownload MOID", ex);
        }
        return null;
    }

    /**
     * Snapshot of one status read. It is an inner class, so its texts and features also read the
     * outer instance's event texts, operation code and standby and rollback states. Times default
     * to epoch 0, which means "not set".
     */
    public class SWDLStatus {
        int status = 0;
        Date stTime = new Date(0);
        int progress = 0;
        Date dlTime = new Date(0);
        Date actTime = new Date(0);
        String nrVersion = null;
        boolean connected=true;
        long commit_time=0;
        boolean commit_supported=false;
        String imVersion=null;

        /**
         * Human-readable text for the status. Statuses 0 and 10 also clear last_ok_event, and
         * progress statuses append it. Status 2 shows the latest alarm text, when there is one,
         * above the hint as an HTML two-line text.
         */
        public String getInfoTxt() {
        	switch(status) {
                case 0: {
                	last_ok_event="";
                    return "Ready for download";
                }
                case 2: {
                	if ("".equals(last_err_event)) {
                		return "Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!";
                	}
                    return "<html>"+last_err_event+"<br/>Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!</html>";
                }
                case 3: {
                    return "Downloading software" + last_ok_event;
                }
                case 4: {
                    return "Moving software to cards" + last_ok_event;
                }
                // The completion message depends on the last operation started (3, 14 or 19),
                // followed by the element's status timestamp.
                case 7: {
                	String rc = "";
                	switch(CURRENT_SW_OPER) {
                    	case(3): {rc="Software download completed successfully."; break;}
                    	case(14): {rc="Rollback completed successfully."; break;}
                    	case(19): {rc="NR alignment completed successfully."; break;}
                	}
                	rc += "\n (" + formatDate(this.stTime) + ")";
                	if (this.commit_time != 0) {
                		rc += ". " + commitTime();
                	}
                    return rc;
                }
                case 10: {
                	last_ok_event="";
                    return "Awaiting software download. " + downloadTime();
                }
                case 12: {
                    return "Awaiting software activation. " + activationTime();
                }
                case 13: {
                    return "Activating new software" + last_ok_event;
                }
                case 14: {
                    return "Rolling back to previous NR....";
                }
                case 17: {
                    return "Initiating download....";
                }
                case 18: {
                    return "Cancelling current download operation....";
                }
                case 19: {
                    return "Aligning NR on standby SC card" + last_ok_event;
                }
                case 20: {
                    return "Awaiting NR commit. " + commitTime();
                }
                default: {
                	log.warn("SWDLStatus.getInfoTxt() : State handled " + this.status + "." );
                }
			}
        	// remove the ini tag
            if (status != 17) {
                canceled_on_init=false;
            }
            return "";
        }

        private String downloadTime() {
            if (this.dlTime.getTime() != 0) {
                return ("Scheduled to " + formatDate(this.dlTime) + " (NE Time)");
            }
            return "";
        }

        private String activationTime() {
            if (this.actTime.getTime() != 0) {
                return ("Scheduled to " + formatDate(this.actTime) + " (NE Time)");
            }
            return "";
        }

        /**
         * -1 means manual commit and a positive value is the auto-commit time. Zero reads as
         * already committed.
         */
        private String commitTime() {
            if (this.commit_time == -1) {
                return "Manual commit required.";
            }
        	if (this.commit_time > 0) {
        		Date d = new Date(this.commit_time);
        		return ("Auto commit scheduled to " + formatDate(d) + " (NE Time)");
        	}
        	return ("NR commited!");
        }

        String currentDownloadNrInfo() {
            if (this.nrVersion != null && this.nrVersion.length() > 0) {
                return this.nrVersion;
            }
            return "---";
        }

        /**
         * Bitmask of commands the user may send now, using invoke's ids. Idle, failed or completed
         * states offer align (8192) when the standby NR differs, rollback (4096) when the rollback
         * NR differs and commit (32768) when a commit time is set, plus 1. For example, 8192 +
         * 4096 + 1 = 12289. Status 10 gives 1792 (1024 + 512 + 256), plus 65536 when commit is
         * supported.
         */
        public int getFeatures() {
        	int f = 0;
            switch(status) {
                case 0:
                case 2:
                case 7: {
                	if (standbySwStatus == 16) {
                		f = f + 8192;
                	}
                	if (rollbackSwStatus == 14) {
                		f = f + 4096;
                	}
                	if (commit_time != 0) {
                		f = f + 32768;
                	}

                	f++;
                    return f;
                }
                case 3:
                case 4:
                case 12: {
                	f = 1536;
                	if (commit_supported)
                		f += 65536;
                    return f;
                }
                case 10: {
                	f = 1792;
                	if (commit_supported)
                		f += 65536;
                    return f;
                }
                case 13:
                case 14:
                case 19: {
                	return 0;
                }
                case 17: {
                    return 1024;
                }
                case 20: {
                    return 32768;
                }
                default: {
                	log.warn("SWDLStatus.getFeatures() : State not handled " + this.status + "." );
                }
            }
            return 0;
        }
    }


    /**@see no.dravivio.mgt.notification.NotificationListener#handleNotification(no.dravivio.mgt.notification.Notification, java.lang.Object)*/
    public void handleNotification(Notification notification, Object handback) {
        // Event 2.1.40 text is translated through the serial table and 2.1.39 is kept raw, each
        // wrapped in parentheses for appending. Other events that pass the filter change nothing.
        // Any alarm that passes replaces last_err_event.
        if (notification instanceof EventNotification) {
            EventNotification en = (EventNotification)notification;
            if ("2.1.40".equals(en.getEventId())) {
                last_ok_event = " (" + translate(en.getAdditionalText()) + ")";
            }
            else if ("2.1.39".equals(en.getEventId())) {
                last_ok_event = " (" + en.getAdditionalText() + ")";
            }
        }
        else if (notification instanceof AlarmNotification) {
            last_err_event = notification.getAdditionalText();
        }
    }

    /**@see no.dravivio.mgt.notification.NotificationListener#handleNotifications(java.util.List, java.lang.Object)*/
    public void handleNotifications(List<Notification> notifications, Object handback) {
        // Handles each notification in list order. A later alarm or matching event overwrites an
        // earlier one's text.
        Iterator<Notification> iter = notifications.iterator();
        while (iter.hasNext()) {
            handleNotification(iter.next(), handback);
        }
    }

    /**
     * Static and filled by the constructor. It maps 8- and 10-character prefixes of event text to
     * display names for translate.
     */
    private static final HashMap<String, String> SERIAL_TO_TXT = new HashMap<String, String>();
    /**
     * Only text longer than 8 characters is looked up, by its first 8 characters, then by its
     * first 10 characters when it has that many. For example,
     * "45043-01 ..." becomes "M32S16 FPGA file". Unmatched or shorter text is returned unchanged.
     */
    private String translate(String evtTxt) {
        if (evtTxt.length() > 8) {
            String prefix = evtTxt.substring(0,8);
            String txt = SERIAL_TO_TXT.get(prefix);
            if (txt == null && evtTxt.length() >= 10) {
                txt = SERIAL_TO_TXT.get(evtTxt.substring(0, 10));
            }
            if (txt != null) {
                return txt;
            }
        }
        return evtTxt;
    }

}
