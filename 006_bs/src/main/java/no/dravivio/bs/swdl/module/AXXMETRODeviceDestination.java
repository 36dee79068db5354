/*
 * Drives network-release (NR) software operations on an AXXMETRO network element through a
 * management server: preparing and starting a download, cancelling, rescheduling, rolling back,
 * aligning the standby card and committing. Each operation invokes a named method on the element's
 * software managed object, then hands a SoftwareEntry to the shared StatusPollingThread, which
 * reads state back through getProgress and readNeStatus. readNeStatus batches reads of the
 * software, current-download and NE-info objects and turns them into an SWDLStatus that yields the
 * status text and the feature bit mask. The notification listener registered in the constructor
 * fills text fields that the status texts and the init wait loop read, so it shares that state
 * with the operations.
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
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public class AXXMETRODeviceDestination extends AbstractDestination implements
        NotificationListener {
    protected Logger log = Logger.getLogger();

    /**
     * SimpleDateFormat is not thread-safe, so this single shared instance is only used inside
     * formatDate, which locks on it; the pattern comes from the "gui.dateformat" setting, with the
     * given default.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Env
            .getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));

    private static String formatDate(Date d) {
        synchronized (dateFormat) {
            return dateFormat.format(d);
        }
    }

    /**
     * Part number of the NR definition file; the constructor also stores it as the destination's
     * partNumber, and the translate table maps it to a readable name.
     */
    public static final String ATTR_NR_DEFINITION_NUMBER = "55019-01";

    protected static final String CLASS_IPADDR = "no.dravivio.im.common.IPAddress";

    protected static final String CLASS_DEVICE = "no.dravivio.im.AXXMETRO.device.Device";

    protected static final String CLASS_SOFTWARE = "no.dravivio.im.AXXMETRO.device.Software";

    protected static final String CLASS_REDUNDANCY = "no.dravivio.im.AXXMETRO.device.Redundancy";

    protected static final String CLASS_NE_INFO = "no.dravivio.im.AXXMETRO.device.NEInfo";

    protected static final String CLASS_SLOT = "no.dravivio.im.AXXMETRO.shelf.Slot";

    /**
     * Prefix for slot object ids; initDownload appends the slot number, so slot 5 becomes "161:5".
     */
    protected static final String CLASS_SLOT_OID = "161:";

    /**
     * These class names make up the signature arrays passed to the management service's invoke,
     * one entry per parameter in the same order as the parameter array.
     */
    protected static final String CLASS_DATE = "java.util.Date";
    
    protected static final String CLASS_INTEGER = "java.lang.Integer";
    
    protected static final String CLASS_STRING = "java.lang.String";

    /**
     * Names of methods invoked on the software managed object; each one is called by a single
     * operation method below, and readNeStatus separately calls "readCommitTime".
     */
    protected static final String METHOD_INIT_DL = "initNRDownload";

    protected static final String METHOD_DOWNLOAD = "downloadNR";

    protected static final String METHOD_CANCEL_DL = "cancel";
     
    protected static final String METHOD_RESCHEDULE = "reschedule";
    
    protected static final String METHOD_ROLLBACK = "rollback";
    
    protected static final String METHOD_MK_REDUN = "makeSystemRedundant";
    
    protected static final String METHOD_COMMIT_NR = "commitNR";
    
    
    /**
     * Read in one batch by readNeStatus from the software object, together with Status,
     * DownloadTime, ActivationTime and StatusTimestamp.
     */
    protected static final String ATTR_PROGRESS = "Progress";

    /**
     * Running, standby and rollback NR identifiers, read by getNeSoftwareEntries; AXXMETRONEModule
     * splits each value into a name and a version.
     */
    protected static final String ATTR_RUNNING_NR = "RunningNR";

    protected static final String ATTR_STANDBY_NR = "StandbyNR";

    protected static final String ATTR_ROLLBCK_NR = "RollbackNR";

    protected static final String ATTR_SOFTWARE = "Software";

    /**
     * Reference attribute on the software object that leads to the current-download row, which
     * holds the total size, the slot result table and the NR version.
     */
    protected static final String ATTR_CURRENT_DL = "CurrentDownload";

    protected static final String ATTR_DL_SIZE = "TotalDownloadSize";

    protected static final String ATTR_SLOTRESULT = "SlotResult";

    protected static final String ATTR_STATUS = "Status";

    protected static final String ATTR_DL_TIME = "DownloadTime";

    protected static final String ATTR_ACT_TIME = "ActivationTime";

    protected static final String ATTR_ST_TIME = "StatusTimestamp";

    protected static final String ATTR_REDUNDANCY = "Redundancy";

    protected static final String ATTR_RED_SYSMODE = "SystemOperMode";

    /**
     * Read by getNeSoftwareEntries from the redundancy object; resolveNeEntry uses it to decide
     * which card type the running and standby entries are shown as.
     */
    protected static final String ATTR_RED_AGG5 = "AggSlot5State";

    protected static final String ATTR_RED_AGG6 = "AggSlot6State";

    protected static final String ATTR_RED_NR_CO = "NrCompatibility";

    protected static final String ATTR_RED_MODE_CO = "ModeCompatibility";

    protected static final String ATTR_NE_INFO = "NEInfo";

    /**
     * Read from NE info by readNeStatus; any value that does not start with "1.0" turns on commit
     * support.
     */
    protected static final String ATTR_IM_VERSION = "IMVersion";
    
    protected static final String ATTR_CDL_NRVERSION = "VersionNR";

    protected static final String ATTR_SLOT_NO = "SlotNo";

    protected static final String ATTR_TRAF_INT = "TrafficInterruption";

    protected static final String ATTR_PROT_SLOT = "ProtectedWithSlot";

    /**
     * AggSlot5State value that resolveNeEntry counts as active.
     */
    protected static final int AGG_ACTIVE_STATE = 1;

    // 3 = download, 14 = rollback, 19 = NR alignment
    protected int CURRENT_SW_OPER = 3;

    /**
     * Callback supplied by startDownload; getSoftware asks it to refresh the module's status
     * whenever the software list is rebuilt. It stays null until startDownload succeeds once.
     */
    protected IDownloadStatus downloadStatus;

    /**
     * Cached SoftwareEntry objects for the running, standby and rollback NRs; getSoftware rebuilds
     * the list on refresh or while it is still null.
     */
    protected ArrayList software;

    /**
     * Standby entry status recorded by resolveNeEntry, -1 until the first list build; getFeatures
     * offers the align bit 8192 only when it is 16.
     */
    protected int standbySwStatus = -1;

    /**
     * Rollback entry status recorded by resolveNeEntry, -1 until the first list build; getFeatures
     * offers the rollback bit 4096 only when it is 14.
     */
    protected int rollbackSwStatus = -1;

    /**
     * Timeout passed to every addPolling call here: 3,600,000 ms, which is one hour.
     */
    private long POLLING_TO = 3600000L;

    /**
     * Last status built from a successful batch read. readNeStatus returns it, marked
     * disconnected, when the NE cannot be read, and compares its IM version with a new one to
     * detect a change.
     */
    private SWDLStatus last_reported_nestatus = null;

    /**
     * Texts taken from notifications and appended to status texts. They start empty so an unset
     * one adds nothing; the download, flash and activation texts carry their own leading space and
     * brackets.
     */
    private String last_dl_event = "";

    private String last_flash_event = "";

    private String last_act_event = "";

    /**
     * Additional text of the latest alarm; waitForDownloadInit clears it before waiting and puts
     * it in its error message, and getInfoTxt shows it for status 2.
     */
    private String last_err_event = "";

    /**
     * Set by cancelDownload when it cancels during status 17, so waitForDownloadInit ends without
     * error when Status reads 1; waitForDownloadInit clears it again on every exit path.
     */
    private boolean canceled_on_init = false;

    /**
     * Snapshot of the NE's software state built by readNeStatus. As an inner class it also reads
     * the outer event texts, operation kind and standby/rollback statuses. Defaults are status 0,
     * epoch dates meaning unset, and no commit.
     */
    public class SWDLStatus {
        private int status = 0; // Initial state

        private Date stTime = new Date(0);

        private int progress = 0;

        private Date dlTime = new Date(0);

        private Date actTime = new Date(0);

        private String nrVersion = null;

        private String nrName = null;

        private boolean connected = true;

        /**
         * 0 means no commit pending, -1 manual commit required, and a positive value the NE time
         * in milliseconds of the scheduled auto commit, as commitTime reads it.
         */
        private long commit_time = 0;
        
        private boolean commit_supported = false;
        
        private String imVersion = null;

        public SWDLStatus() {
            super();
        }
        
        /**
         * Returns the display text for the status code. For download, flash and
         * awaiting-activation states it also clears the stored activation text, so activation
         * messages from an earlier run are not appended once state 13 is reached. Codes without a
         * case log a warning and yield "".
         */
        public String getInfoTxt() {
            switch (this.status) {
            	case 0: // Ready for download
            		return "Ready for download";

                case 2: // Check alarm log for additional information
                	if ("".equals(last_err_event)) {
                		return "Check alarm log for additional information!";
                	} else {
                		return last_err_event + " (Check alarm log for additional information!)";
                	}
                	
                case 3: // Downloading software
                    last_act_event = "";
                    return "Downloading software" + last_dl_event;

                case 4: // Flashing cards
                    last_act_event = "";
                    return "Moving software to cards" + last_flash_event;

                case 13: // Activating new software
                    return "Activating new software" + last_act_event;

                case 7: // Success
                    // The success wording depends on the last operation started; after rollback
                    // set the kind to 14, the text is "Rollback completed successfully." followed
                    // by the status timestamp and, when a commit time is known, the commit text.
                    String rc = "";
                    switch( CURRENT_SW_OPER ) {
                    	case 3:
                    		rc = "Software download completed successfully.";
                    		break;
                    	case 14:
                    		rc = "Rollback completed successfully.";
                    		break;
                    	case 19:
                    		rc = "NR alignment completed successfully.";
                    		break;
                    }
                    
                    // The status timestamp is formatted as is; when the NE did not report one it
                    // stays at the epoch default.
                    rc += "\n (" + formatDate(this.stTime) + ")";
                    
                    if ( commit_time != 0 ) {
                    	rc += ". " + commitTime();
                    }
                    
                    return rc;

                case 10: // Awaiting software download
                    // The scheduled time is appended only when set; an epoch date, which
                    // readNeStatus substitutes for times at or below 1000 ms, adds nothing.
                    return "Awaiting software download. " + this.downloadTime();

                case 12: // Awaiting software activation
                    last_act_event = "";
                    return "Awaiting software activation. " + this.activationTime();

                case 14:
                    return "Rolling back to previous NR....";
                    
                case 19:
                    return "Aligning NR on standby AGG card" + last_flash_event;
                    
                case 18:
                    return "Cancelling current download operation....";
                    
                case 20:
                    return "Awaiting NR commit. " + this.commitTime();
                    
                case 17:
                    return "Initiating download....";
                    
            }
            log.warn("SWDLStatus.getInfoTxt() : State handled "+status+".");
            
            if ( status != 17 ) {
        		canceled_on_init = false;
        	}
            
            return "";
        }

        /**
         * Both scheduled-time helpers treat an epoch date as unset and return "" for it.
         */
        private String downloadTime() {
            if (this.dlTime.getTime() != 0) {
                return "Scheduled to "
                        + formatDate(this.dlTime) + " (NE Time)";
            }
            return "";
        }

        private String activationTime() {
            if (this.actTime.getTime() != 0) {
                return "Scheduled to "
                        + formatDate(this.actTime) + " (NE Time)";
            }
            return "";
        }

        /**
         * -1 gives the manual-commit text, a positive value is formatted as an NE-local date, and
         * anything else gives the committed text.
         */
        private String commitTime() {
            if (commit_time == -1L) {
                return "Manual commit required.";
            } 
            
            if ( commit_time > 0 ) {
                Date d = new Date(commit_time);
                return "Auto commit scheduled to "
                        + formatDate(d) + " (NE Time)";
            }
            return "NR commited!";
        }

        /**
         * Returns the version of the NR in the current download, or "---" when there is none;
         * getProgress compares against "---" to decide whether to add the "Network Release"
         * prefix.
         */
        private String currentDownloadNrInfo() {
            if(this.nrVersion != null && this.nrVersion.length() > 0) {
                return this.nrVersion;
            }
            return "---";
        }

        /**
         * Builds a bit mask of the commands offered in this state; the values equal invoke's
         * command ids (1024 cancel, 4096 rollback, 8192 align, 32768 commit, and 256, 512, 65536
         * reschedule). Example: status 7 with standby 16, rollback 14 and a nonzero commit time
         * gives 8192 + 4096 + 32768 = 45056.
         */
        public int getFeatures() {
            int f = 0;
            switch (this.status) {
            	case 0: // Ready for download
                case 2: // Check alarm log for additional information
                case 7: // Success
                	if ( standbySwStatus == 16 ) {
                		f += 8192;
                	}
                	if ( rollbackSwStatus == 14 ) {
                		f += 4096;
                	}
                    if ( commit_time != 0 ) {
                    	f += 32768;
                    }
                    return f;
                    
                case 3: // Downloading software
                case 4: // Flashing cards
                case 12: // Awaiting software activation
                	// 1536 is 1024 + 512, cancel and reschedule; 65536, another reschedule id, is
                	// added only when the NE supports commit.
                	f = 1536;
                	if ( commit_supported ) {
                		f += 65536;
                	}
                	return f;
                	
                case 10: // Awaiting software download
                    // 1792 is 1536 + 256, so while waiting for the scheduled download one more
                    // reschedule id is offered; with commit support the mask becomes 67328.
                    f = 1792;
                	if ( commit_supported ) {
                		f += 65536;
                	}
                	return f;

                case 13: // Activating new software
                	return 0;
                
                case 20:
                	// While a commit is pending, commit stays offered, plus align and rollback
                	// under the same conditions as in the idle states.
                	f = 32768;
                	if ( standbySwStatus == 16 ) {
                		f += 8192;
                	}
                	if ( rollbackSwStatus == 14 ) {
                		f += 4096;
                	}
                	return f;
                    
                case 14:
                    return 0;
                    
                case 19:
                    return 0;
                    
                case 17:
                    return 1024;
            }
            log.warn("SWDLStatus.getFeatures() : State not handled "+status+".");
            return 0;
        }
    }

    /**
     * Fills the part-number-to-name table used by translate, sets the NR definition part number,
     * and registers this object as listener for a fixed set of event and alarm ids. Each new
     * instance registers again and puts the same entries into the shared static table.
     */
    public AXXMETRODeviceDestination() {
        super();

        SERIAL_TO_TXT.put("44019-03", "KERNEL file");
        SERIAL_TO_TXT.put("44019-04", "ESW FS file");
        SERIAL_TO_TXT.put("44019-05", "AM MAIN FW definition file");
        SERIAL_TO_TXT.put("44019-06", "AM 2xSTM1 FW definition file");
        SERIAL_TO_TXT.put("44019-07", "AM 2xSTM4 FW definition file");
        SERIAL_TO_TXT.put("44019-08", "AM 2xSTM16 FW definition file");
        SERIAL_TO_TXT.put("44019-09", "TM 1xSTM16 FW definition file");
        SERIAL_TO_TXT.put("44019-10", "TM 4xSTM4 FW definition file");
        SERIAL_TO_TXT.put("44019-11", "TM 4xSTM1 FW definition file");
        SERIAL_TO_TXT.put("44019-12", "TM 1xSTM4 FW definition file");
        SERIAL_TO_TXT.put("44019-13", "TM 8xSTM1 FW definition file");
        SERIAL_TO_TXT.put("44019-14", "TM 4xSTM1E FW definition file");
        SERIAL_TO_TXT.put("44019-15", "TM 6xE3/T3 FW definition file");
        SERIAL_TO_TXT.put("44019-16", "TM 63xE1 FW definition file");
        SERIAL_TO_TXT.put("44019-17", "TM 8xE1 FW definition file");
        SERIAL_TO_TXT.put("44019-18", "TM 8xFE+16xMAP FW definition file");
        SERIAL_TO_TXT.put("44019-19", "TM 2xGE+2xMAP FW definition file");

        SERIAL_TO_TXT.put("45004-01", "TCVTE3 FPGA file");
        SERIAL_TO_TXT.put("45004-09", "OVCTE1 FPGA file");
        SERIAL_TO_TXT.put("45004-10", "T0D FPGA file");
        SERIAL_TO_TXT.put("45004-17", "OPFE FPGA file");
        SERIAL_TO_TXT.put("45004-19", "OMFE FPGA file");
        SERIAL_TO_TXT.put("45004-41", "VCT32E1 FPGA file");
        SERIAL_TO_TXT.put("45004-42", "OMFE FPGA file");
        SERIAL_TO_TXT.put("45004-43", "SMGE FPGA file");
        SERIAL_TO_TXT.put("45004-45", "T0D FPGA file");
        SERIAL_TO_TXT.put("45004-46", "OVCTE1 FPGA file");
        SERIAL_TO_TXT.put("45004-47", "OPFE FPGA file");
        SERIAL_TO_TXT.put("45004-48", "DPGE FPGA file");
        SERIAL_TO_TXT.put("45004-49", "TCVTE3 FPGA file");

        SERIAL_TO_TXT.put("45019-01", "DXC192 FPGA file");
        SERIAL_TO_TXT.put("45019-02", "SETSM FPGA file");
        SERIAL_TO_TXT.put("45019-03", "T0H FPGA file");
        SERIAL_TO_TXT.put("45019-04", "SLT16M FPGA file");
        SERIAL_TO_TXT.put("45019-05", "DLT4M FPGA file");
        SERIAL_TO_TXT.put("45019-06", "QLT1M FPGA file");
        SERIAL_TO_TXT.put("45019-10", "T0H-10 FPGA file");

        SERIAL_TO_TXT.put("55019-01", "NR definition file");
        
        super.partNumber = ATTR_NR_DEFINITION_NUMBER;

        // Accepts a notification only if its event id (for events) or alarm id (for alarms) is in
        // idSet; any other kind of notification gets id "" and is rejected.
        NotificationFilter filter = new NotificationFilter() {
            private static final long serialVersionUID = -1546556665635393335L;

            Set idSet = new HashSet();

            {
                idSet.add("1.2.40");
                idSet.add("1.2.44");
                idSet.add("1.2.47");
                idSet.add("1.2.48");
                idSet.add("2.1.39");  // Event activation nrdl
                idSet.add("2.1.40");  // Event download nrdl
                idSet.add("2.1.41");
            }

            public boolean match(Notification notification) {
                String notifId = "";
                if (notification instanceof EventNotification) {
                    notifId = ((EventNotification) notification).getEventId();
                } else if (notification instanceof AlarmNotification) {
                    notifId = ((AlarmNotification) notification).getAlarmId();
                }
                return idSet.contains(notifId);
            }
        };
        // Event ids other than 2.1.39 and 2.1.40 pass this filter but handleNotification does
        // nothing with them, while any matching alarm sets last_err_event.
        BSUtil.getInstance().getMgtService().addNotificationListener(this,
                filter, null);
    }

    /**
     * Returns the NR entries, rebuilding them from the NE when refresh is true or nothing is
     * cached, and always reads the NE state to push a status entry to the polling thread. An entry
     * already polled for the module is only re-reported. Otherwise a new type-11 entry is polled
     * for up to an hour while an operation is in progress, or filled once through getProgress when
     * the state is 0, 2 or 7.
     */
    public ArrayList getSoftware(boolean refresh) {

        if ( refresh || software == null ) {
            // Status is reset before the rebuild; readNeStatus below overwrites it in any case.
            currentStatus = 0;

            if (downloadStatus != null) {
                downloadStatus.refreshStatus(null, module.getDownloadModuleId());
            }

            software = new ArrayList();

            ArrayList neEntries = getNeSoftwareEntries();

            software.addAll(neEntries);
        }
        
        // The NE is read on every call, not only on refresh, so the status reported below is
        // current even with a cached list.
        SWDLStatus neStatus = readNeStatus();
        this.currentStatus = neStatus.status;
        
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        
        if ( statusEntry == null ) {
        	statusEntry = new SoftwareEntry();
	        statusEntry.setType(11);
	        statusEntry.setModuleId(module.getDownloadModuleId());
	        
	        // 0, 7 and 2 are the idle states (ready, success, check alarm log), which need no
	        // polling.
	        if (currentStatus != 0 && currentStatus != 7 &&
	        		currentStatus != 2) {
	        	if ( log.isDebugEnabled() ) {
	        		log.debug("Adding polling-thread...");
	        	}
	            pollingThread.addPolling(statusEntry,
	                    module.getDownloadModuleId(), POLLING_TO);
	            
	        } else {
	        	if ( neModule.getFileTransferService().isImplementationRunning() && 
	            		neModule.getFileTransferService().getIsEmbeddedImplementation() ) {
	            }
	        	
	        	this.getProgress(statusEntry);
	        	pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
	            
	        }
        } else {
        	pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
        }

        return software;
    }

    /**
     * Prepares an NR download. It gets the server address, user and keys either from the test
     * configuration or by registering with the file transfer service, invokes initNRDownload,
     * starts polling and blocks up to a minute until the NE is ready. It then copies the total
     * size and per-slot results of the current download into the dataset, from which startDownload
     * later reads the times and commit value.
     */
    public void initDownload(final DownloadDataSet dataset) {
    	
    	CURRENT_SW_OPER = 3;
        log.debug("initDownload");

        FileTransferService fts = neModule.getFileTransferService();

        // Local address toward the NE; the transfer is registered under it, and cancelDownload and
        // the failure path below unregister by the same address.
        final String myIf = NetworkUtil.getLocalAddress(ne.getResourceId()
                .getId(), 80);

        // Defaults so the dataset carries every key even if initialisation fails; epoch dates mean
        // unscheduled.
        dataset.put(ATTR_DL_TIME, new Date(0));
        dataset.put(ATTR_ACT_TIME, new Date(0));
        dataset.put(ATTR_SLOTRESULT, new HashMap());
        dataset.put("DownloadSize", new Integer(0));
        SoftwareEntry se = (SoftwareEntry) dataset.get("SoftwareEntry");

        // With an archive, the archive name is registered with the file transfer service and the
        // entry's location is sent as the file name; without one, the actual location serves as
        // both.
        String fileName = se.getActualLocation();
        String archName = se.getArchive();
        if (archName == null) {
            archName = fileName;
        } else {
            fileName = se.getLocation();
        }
        
        // Each run of spaces becomes one "\ " escape. The name is trimmed first and
        // StringTokenizer drops empty tokens, so " a  b.tar " becomes "a\ b.tar".
        fileName = fileName.trim();
        String newFileName = "";
        StringTokenizer rpl_space = new StringTokenizer(fileName, " ");
        while (rpl_space.hasMoreTokens()) {
        	newFileName += rpl_space.nextToken();
	        if (rpl_space.hasMoreTokens()) {
	        	newFileName += "\\ ";
	        }
        }
        
        fileName = new String(newFileName);

        /* 
         * TEST BLOCK,
         * read configuration data from system config
         */
        Env testSwEnv = neModule.getConfig().getEnv("AXXMETRO.TESTSW");
        // The force flag sent as the last init parameter is 2 only when FORCED is exactly "false",
        // and 1 otherwise, including when it is unset.
        Integer force = new Integer(1);
        String frcStr = testSwEnv.getString("FORCED");
        if ("false".equals(frcStr)) {
            force = new Integer(2);
        }

        // Determine which server to use (configured test server or file transfer service)
        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;
        
        // When TEST_SERVER is "true", the server address, port, user and both keys come from the
        // test settings, with the keys read from the named files by readFrom; no download is
        // registered with the file transfer service in that case.
        String useTestServer = testSwEnv.getString("TEST_SERVER");
        if ("true".equals(useTestServer)) {
	        serip = new IPAddress(testSwEnv.getString("SERIP"));
	        serp = new Integer(testSwEnv.getString("SERPO"));
	        user = testSwEnv.getString("SERUS");
	        serrsa = readFrom(testSwEnv.getString("SERKEY"));
	        prirsa = readFrom(testSwEnv.getString("PRIKEY"));
	        
        } else {
		    // Normal method
	        verifyFtsRunning(fts);        

	        // The server address is the one reachable from the local interface; registerDownload
	        // returns the host key and private key as bytes and the user name for this transfer.
	        String serverAddress = fts.accessibleServerIP(myIf);
	        serip = new IPAddress(AXXMETRONEModule.extractServerIp(serverAddress));
	        serp = AXXMETRONEModule.extractServerPort(serverAddress);
	
	        Map keyMap = fts.registerDownload(myIf, "NR", archName);
	        serrsa = new String((byte[]) keyMap.get("host-key"));
	        prirsa = new String((byte[]) keyMap.get("private-key"));
	        user = (String) keyMap.get("user-name");
        }

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = getSWDLMoid();
        // Parameter order must match sigs one for one; the sixth parameter is sent as an empty
        // string.
        Object[] prms = new Object[] { fileName, serip, serp, user, serrsa,
                "", prirsa, force };

        String[] sigs = new String[] { CLASS_STRING, CLASS_IPADDR,
                CLASS_INTEGER, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING,
                CLASS_INTEGER };

        try {
            if (log.isDebugEnabled()) {
                log.debug("FILENAME : '" + fileName + "'");
            }

            bsUtil.getMgtService().invoke(swdlMoid, METHOD_INIT_DL, prms, sigs);

            // Polling starts before the wait, so status changes are reported while initialisation
            // is still running.
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            pollingThread.addPolling(se, module.getDownloadModuleId(), POLLING_TO);

            String errMsg = "Unable to initiate download of " + 
            	se.name + " - ICS " + se.getVersion();
            // Throws if the NE reports failure or a minute passes; the catch then unregisters the
            // transfer and rethrows, so the rest of the method runs only after a successful init.
            this.waitForDownloadInit(60000, errMsg); // 1min timeout

        } catch (Exception ex) {
            // Any exception, including one from the wait, is wrapped, keeping only its message.
            log.error(METHOD_INIT_DL + " failed.", ex);
            fts.unRegisterDownload(myIf);
            throw new AttributesOperationException(ex.getMessage());
        }

        Integer totalFileSize = new Integer(0);
        HashMap slotResult = new HashMap();
        // Attempt to read the row. if it exists, get the info we want
        MOID cdlMoid = this.getCurrentDownloadMoid(swdlMoid);
        if (cdlMoid != null) {
            try {
                Object tfsTest = bsUtil.getMgtService().getAttribute(cdlMoid,
                        ATTR_DL_SIZE);
                // The NE reports the size as a Long; it is narrowed to int, so values above
                // Integer.MAX_VALUE wrap.
                if (tfsTest != null && tfsTest instanceof Long) {
                    totalFileSize = new Integer((int) ((Long) tfsTest)
                            .longValue());
                }

                Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid,
                        ATTR_SLOTRESULT);

                if (srTest != null && srTest instanceof AttRef) {

                    MOID tableMoid = ((AttRef) srTest).getMoid();

                    AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy
                            .createInstance(tableMoid, bsUtil.getMgtService());

                    AxxIterator iter = proxy.getRowIterator(new String[] {
                            ATTR_SLOT_NO, ATTR_TRAF_INT });

                    while (iter.hasNext()) {
                        // Rows are fetched in chunks of 30. Each row's slot number is replaced by
                        // a Slot object id on the same resource, e.g. slot 7 becomes "161:7", and
                        // the row's attributes are stored under the row's own object id.
                        Object[] next_n = iter.next_n(30);
                        for (int i = 0; i < next_n.length; i++) {
                            MoAttributeList next = (MoAttributeList) next_n[i];
                            AxxInteger snr = (AxxInteger) next.getValue(ATTR_SLOT_NO);
                            MOID sMoid = new MOID(CLASS_SLOT, CLASS_SLOT_OID+snr, next.getMOID().getResourceId());
                            next.removeAttribute(ATTR_SLOT_NO);
                            next.add(ATTR_SLOT_NO, sMoid);
                            slotResult.put(next.getMOID(), next.getAttributeList());
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures here are only logged; the dataset then keeps a zero size and whatever
                // slot rows were gathered.
                log.error("Unable to info from 'CurrentDownload'", ex);
            }
        }
        dataset.put(ATTR_SLOTRESULT, slotResult);
        dataset.put("DownloadSize", totalFileSize);

        // Update status
        SWDLStatus neStatus = this.readNeStatus();
        // The post-init NE status goes into both the entry and this.currentStatus.
        se.setStatus(neStatus.status);
        this.currentStatus = se.getStatusInt();

        if (se.moduleId == null) {
            se.moduleId = this.module.getDownloadModuleId();
        }
        
        // With commit support the dataset gets a commit value of 60, which startDownload and
        // reschedule pass on; otherwise the key stays absent and null is sent.
        if ( neStatus.commit_supported ) {
        	dataset.put("NrCommitTime", new Integer(60));
        }
    }

    /**
     * Starts the file transfer server if it is not running and throws with an explanatory message
     * if it still is not; a failed start is only logged so that the second check decides.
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
        	// The embedded flag chooses the hint text; if it cannot be read, no hint is added.
        	Boolean internal = null;
            try {
	            internal = fts.getIsEmbeddedImplementation();
            } catch (Exception e) {
            	// ignore
            }
            
            if (internal != null) {
	            if (internal.booleanValue()) {
	                msg += "The internal server was probably not"
	                		+ " able to bind to the specified [interface:port].\n";
	            } else {
	                msg += "The system was not able to contact the"
	                		+ " external SSH Server.\n";
	            }
            }
            msg += "Please verify the SSH Server settings.";

            throw new AttributesOperationException(msg);
        }
    }
    
    /**
     * Polls once a second until Status and the slot result table show initialisation has finished.
     * Status 2 with exactly 10 rows in the last chunk ends normally, 11 is a failure, and 1 ends
     * normally only after a cancel during init. Any other value is logged and polling goes on. A
     * timeout or failure throws errorMsg plus the latest alarm text.
     */
    private void waitForDownloadInit(long maxMs, String errorMsg) {
    	BSUtil bsUtil = BSUtil.getInstance();
    	MOID swMoid = this.getSWDLMoid();
        MOID cdlMoid = this.getCurrentDownloadMoid(swMoid);
    	boolean exit = false, timedout = false, failed = false;

    	long stopTime = System.currentTimeMillis() + maxMs;
    	this.last_err_event = "";
    	while ( ! exit ) {
    		try {
    			// srSize is the length of the last chunk of up to 30 rows, so for tables of 30
    			// rows or fewer it equals the row count.
    			int srSize = 0;
    			Object stateAttr = bsUtil.getMgtService().getAttribute(swMoid, ATTR_STATUS);

    			Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid,
                        ATTR_SLOTRESULT);
                if (srTest != null && srTest instanceof AttRef) {
                    MOID tableMoid = ((AttRef) srTest).getMoid();
                    AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy
                    .createInstance(tableMoid, bsUtil.getMgtService());
                    
                    AxxIterator iter = proxy.getRowIterator(new String[] {
                    				AXXMETRODeviceDestination.ATTR_SLOT_NO, 
                    				AXXMETRODeviceDestination.ATTR_TRAF_INT,
                    				AXXMETRODeviceDestination.ATTR_PROT_SLOT 
                            	});
                    while (iter.hasNext()) {
                        Object[] next_n = iter.next_n(30);
                        srSize = next_n.length;
                    }
                }
                
	            if (stateAttr != null && stateAttr instanceof AxxEnum) {
	                int stateVal = ((AxxEnum) stateAttr).value();
                    if(stateVal == 2 && srSize == 10) {
                    	exit = true;
                    } else if(stateVal != 2) {
	                	if ( stateVal == 11 ) {
	                		exit = true;
	                		failed = true;
	                	} else if ( stateVal == 1 &&
	                				 canceled_on_init ) {
	                		exit = true;
	                	} else {
	                		log.error("waitForDownloadInit: Got unexpected 'Status':" + 
	                    					((AxxEnum) stateAttr).getLabel());
	                	}
	                }
	            }
	        } catch (Exception ex) {
	            // A failed read does not end the loop; only a terminal state or the deadline does.
	            log.error("Unable to read 'Status'", ex);
	        }
    		
    		if ( ! exit ) {
	    		try {
	    			Thread.sleep(1000);
	    		} catch (InterruptedException ie) { 
	    		}
	    		// The deadline is checked only after a sleep, so the loop can run about one second
	    		// past maxMs.
	    		if ( stopTime < System.currentTimeMillis() ) {
	    			exit = true;
	    			timedout = true;
	    			failed = true;
	    		}
    		}
    	}
    	
    	if ( failed ) {
    		this.canceled_on_init = false;
    		if ( timedout ) {
    			String details = "\nOperation timed out.\n" + this.last_err_event;
    			throw new AttributesOperationException(errorMsg + details);
    		} else {
    			// With no alarm text yet, waits 2 seconds so an alarm raised for the failure can
    			// arrive through handleNotification before the message is built.
    			if ( "".equals(this.last_err_event) ) {
    				// We may exit before alarms have had time to -actually- be created
    				try {
            			Thread.sleep(2000);
            		} catch (InterruptedException ie) {
            		}
    			}
    			throw new AttributesOperationException(errorMsg + "\n" + this.last_err_event);
    		}
    	}
    	
    	this.canceled_on_init = false;
	}

	/**
	 * Reads at most the first 2048 characters of a key file with a single read. A missing file
	 * logs a warning and returns "". For an empty file read returns -1, so the String constructor
	 * throws; that is logged and also yields "".
	 */
	private String readFrom(String fileName) {
        String retval = "";

        final File idFile = new File(fileName);
        String test = idFile.getAbsolutePath();
        if (idFile.exists()) {
            FileReader reader = null;
            try {
                final char[] buf = new char[2048];
                reader = new FileReader(idFile);
                final int len = reader.read(buf);
                retval = new String(buf, 0, len);
                reader.close();
            } catch (Exception ex) {
                log.error(fileName + " read error", ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        } else {
            log.warn(fileName + " does not exist (" + test + ")");
        }

        return retval;
    }

    /**
     * Schedules download and activation on the NE. Null times become the epoch, which the NE
     * status reads back as unset. An activation earlier than the download is moved to the download
     * time: download 12:00 and activation 11:00 send 12:00 for both. The commit value from
     * initDownload may be null. The status callback is kept only after a successful invoke.
     */
    public void startDownload(DownloadDataSet dataset,
            IDownloadStatus status) {

        Date downloadTime = (Date) dataset.get(ATTR_DL_TIME);
        Date activationTime = (Date) dataset.get(ATTR_ACT_TIME);

        if (downloadTime == null) {
            downloadTime = new Date(0);
        }
        if (activationTime == null) {
            activationTime = new Date(0);
        }

        // Activation must not be scheduled before download
        if (downloadTime.getTime() > activationTime.getTime()) {
            activationTime = downloadTime;
        }
        
        Integer commitValue = (Integer) dataset.get("NrCommitTime");

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = this.getSWDLMoid();
        Object[] prms = new Object[] { downloadTime, activationTime, commitValue };

        String[] sigs = new String[] { CLASS_DATE, CLASS_DATE, CLASS_INTEGER };

        try {
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_DOWNLOAD, prms, sigs);
        } catch (Exception ex) {
            log.error(METHOD_DOWNLOAD + " failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }

        this.downloadStatus = status;
    }

    /**
     * Stops any polling and reports status 18 with progress -2 at once, unregisters the transfer,
     * and invokes cancel only when the NE is in state 17, 10, 3, 4 or 12. In every case the entry
     * is then filled by getProgress and sent again; a failed cancel is reported the same way and
     * then rethrown.
     */
    public void cancelDownload(DownloadDataSet dataSet) {
    	// The state is read before anything is changed, so the cancel decision below uses the NE
    	// state at entry.
    	SWDLStatus neStatus = this.readNeStatus();
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        if(statusEntry != null) {
        	pollingThread.stopPolling(statusEntry);
        } else {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(module.getDownloadModuleId());
        }
        statusEntry.setProgress(-2);
        statusEntry.setStatus(18);
        statusEntry.setAdditionalStatusInfo("Cancelling current " +
            		"download operation....");
        pollingThread.directFeedback(module.getDownloadModuleId(), 
        		statusEntry);
        
        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
        
        this.neModule.getFileTransferService().unRegisterDownload(myIf);
        
        int _status = neStatus.status;
        if (_status == 17 || 
        		_status == 10 || 
        		_status == 3 || 
        		_status == 4 || 
        		_status == 12) {
        	
        	// Cancelling during init (17) marks canceled_on_init, so a running waitForDownloadInit
        	// loop that then sees Status 1 ends quietly instead of logging it as unexpected.
        	if ( _status == 17 ) {
        		this.canceled_on_init = true;
        	}
	        BSUtil bsUtil = BSUtil.getInstance();
	        MOID swdlMoid = this.getSWDLMoid();
	        Object[] prms = new Object[] { };
	        
	        String[] sigs = new String[] { };
	        
	        try {
	                            
	            bsUtil.getMgtService().invoke(swdlMoid, METHOD_CANCEL_DL, prms, sigs);
	            
	        } catch (Exception ex) {
	            log.error("cancelDownload failed.", ex);
	            // Report the current NE status
	            this.getProgress(statusEntry);
	        	pollingThread.directFeedback(module.getDownloadModuleId(), 
	        		statusEntry);
	            throw new AttributesOperationException(ex.getMessage());
	        }
        }
        // Report the current NE status
        this.getProgress(statusEntry);
    	pollingThread.directFeedback(module.getDownloadModuleId(), 
    		statusEntry);
    }
    
    /**
     * Sends new download and activation times; a time missing from the dataset keeps the NE's
     * current value from readNeStatus. After success, an entry that is already polled gets its
     * next polling time set to 0, the value getProgress uses when it wants no deferral; a newly
     * made entry is only reported once and not polled.
     */
    private void reschedule(DownloadDataSet dataset) {

    	boolean resetPollDelay = true;
    	
    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        if(statusEntry == null) {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(module.getDownloadModuleId());
        	resetPollDelay = false;
        }

        Date downloadTime = (Date) dataset.get(ATTR_DL_TIME);
        Date activationTime = (Date) dataset.get(ATTR_ACT_TIME);

        if (downloadTime == null || activationTime == null) {
            SWDLStatus nestat = readNeStatus();
            
            if (downloadTime == null) {
                downloadTime = nestat.dlTime;
            }
            if (activationTime == null) {
                activationTime = nestat.actTime;
            }
        }
        
        // The commit value is absent unless initDownload found commit support, in which case it is
        // passed on unchanged.
        Integer commitValue = (Integer) dataset.get("NrCommitTime");

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = this.getSWDLMoid();
        Object[] prms = new Object[] { downloadTime, activationTime, commitValue };
        
        String[] sigs = new String[] { CLASS_DATE, CLASS_DATE, CLASS_INTEGER };
        
        try {
                            
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_RESCHEDULE, prms, sigs);
            if ( resetPollDelay ) {
            	pollingThread.setNextPollingTime(statusEntry, 0L);
            }
            this.getProgress(statusEntry);
        	pollingThread.directFeedback(module.getDownloadModuleId(), 
        		statusEntry);
            
        } catch (Exception ex) {
            log.error(METHOD_RESCHEDULE + " failed.", ex);
            // Report the current NE status
            this.getProgress(statusEntry);
        	pollingThread.directFeedback(module.getDownloadModuleId(), 
        		statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    /**
     * Starts a rollback to the previous NR: records 14 as the operation kind, clears the event
     * texts and reports status 14 at once. A new entry gets progress -2 and is added to polling
     * only after the NE accepts the call; an entry that is already polled keeps being polled.
     */
    private void rollback(DownloadDataSet dataset) {
    	CURRENT_SW_OPER = 14;
    	this.last_err_event = "";
    	this.last_flash_event = "";
    	this.last_act_event = "";
    	boolean startPolling = false;
    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        if(statusEntry == null) {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(module.getDownloadModuleId());
        	statusEntry.setProgress(-2);
        	startPolling = true;
        }
        // Status is set before the invoke so the user sees the rollback text immediately; the next
        // poll replaces it with what the NE reports.
        statusEntry.setStatus(14);
        statusEntry.setAdditionalStatusInfo("Rolling back to previous NR....");
        pollingThread.directFeedback(
        		module.getDownloadModuleId(), statusEntry);
    	
        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = this.getSWDLMoid();
        Object[] prms = new Object[] { };
        
        String[] sigs = new String[] { };
        
        try {
                            
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_ROLLBACK, prms, sigs);
            if ( startPolling ) {
                pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
            }
            
        } catch (Exception ex) {
            log.error(METHOD_ROLLBACK + " failed.", ex);
            // Report the current NE status
        	this.getProgress(statusEntry);
        	pollingThread.directFeedback(module.getDownloadModuleId(), 
        		statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
	}

    /**
     * Invokes makeSystemRedundant to align the NR on the standby card; records 19 as the operation
     * kind, clears the event texts, reports status 13 with its own text at once, and adds polling
     * for the entry after success.
     */
    private void alignNr(DownloadDataSet dataset) {
    	CURRENT_SW_OPER = 19;
    	this.last_err_event = "";
    	this.last_flash_event = "";
    	this.last_act_event = "";
    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        if(statusEntry == null) {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(module.getDownloadModuleId());
        	statusEntry.setProgress(-2);
        }
        statusEntry.setStatus(13);
        statusEntry.setAdditionalStatusInfo("Aligning NR on standby AGG card...");
        pollingThread.directFeedback(
        		module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = this.getSWDLMoid();
        Object[] prms = new Object[] { };
        
        String[] sigs = new String[] { };
        
        try {
                            
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_MK_REDUN, prms, sigs);
            pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
            
        } catch (Exception ex) {
            log.error("alignNr failed.", ex);
            // Report the current NE status
        	this.getProgress(statusEntry);
        	pollingThread.directFeedback(module.getDownloadModuleId(), 
        		statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    /**
     * Invokes commitNR after reporting status 20; a new entry starts at progress 95. On failure
     * the error is rethrown without reporting the NE state again, unlike the other operations.
     */
    private void commitNr(DownloadDataSet dataset) {
    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(
                module.getDownloadModuleId());
        if(statusEntry == null) {
        	statusEntry = new SoftwareEntry();
        	statusEntry.setType(11);
        	statusEntry.setModuleId(module.getDownloadModuleId());
        	statusEntry.setProgress(95);
        }
        statusEntry.setStatus(20);
        statusEntry.setAdditionalStatusInfo("Commiting downloaded NR.");
        pollingThread.directFeedback(
        		module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();
        MOID swdlMoid = this.getSWDLMoid();
        Object[] prms = new Object[] { };
        
        String[] sigs = new String[] { };
        
        try {
                            
            bsUtil.getMgtService().invoke(swdlMoid, METHOD_COMMIT_NR, prms, sigs);
            pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
            
        } catch (Exception ex) {
            log.error("commitNr failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    /**
     * The entry-based download start, both upload variants, setConfig, getConfig and restart do
     * nothing here beyond returning null or false.
     */
    public void startDownload(SoftwareEntry entry, Date resetTime,
            boolean switchBank, IDownloadStatus status) {
    }

    /**
     * Turns the NE state into the entry's status, progress, text, features and, when empty, name,
     * and returns the progress. NE progress is scaled to 70% and offset per state: at 50%,
     * downloading (3) gives 35 + 2 = 37, activating (13) 35 + 10 = 45, awaiting commit (20) 35 +
     * 25 = 60. Idle states give -1, rollback and alignment -2.
     */
    public int getProgress(SoftwareEntry se) {
        SWDLStatus neStatus = this.readNeStatus();
        
        int dlprgr = neStatus.progress;
        int prgr = (int) (dlprgr * 0.7);
        switch (neStatus.status) {
        	case 0:
        		prgr = -1;
        		break;

        	case 2:
        	case 7:
                prgr = -1;
                break;
                
            case 3:
            case 10:
            case 17:
            	prgr += 2;
            	break;

            case 12:
            	prgr += 2;
            	break;
            
            case 13:
            	prgr += 10;
            	break;
            
            case 14:
            case 19:
            	prgr = -2;
            	break;
           
            case 20:
            	prgr += 25;
            	break;
            
            default:
            	break;
        }
        if (log.isDebugEnabled()) {
            log.debug("returning progress (" + prgr + "%)");
        }
        // The same NE status also updates this.currentStatus, so getSoftware and polling keep it
        // in step.
        this.currentStatus = neStatus.status;
        se.setStatus(neStatus.status);
        se.setProgress(prgr);
        String connected = "";
        // A status returned from the last successful read because the NE could not be reached
        // carries connected false, which adds the reboot note.
        if(!neStatus.connected) {
            connected = " (NE is rebooting)";
        }
        se.setAdditionalStatusInfo(neStatus.getInfoTxt() + connected);
        se.setFeatures(neStatus.getFeatures());
        // A version v becomes the name "Network Release v"; with no version the name is "---". A
        // name already set is kept.
        if ( se.getName() == null || se.getName().length() == 0 ) {
        	String nrName = neStatus.currentDownloadNrInfo();
        	if ( ! "---".equals(nrName) ) {
        		nrName = "Network Release " + nrName;
        	}
        	se.name = nrName;
        }
        // For states waiting on a scheduled time (download 10, activation 12, commit 20), the time
        // left is measured on the NE clock. More than 3 minutes away defers the next poll by a
        // minute of local time; otherwise next_poll stays 0. A manual commit (-1) gives a negative
        // difference, hence 0. Other states leave the polling time alone.
        long next_poll = 0;
        Date next_state_date = null;
        switch (neStatus.status) {
	        case 10:
	        	next_state_date = neStatus.dlTime;
	        	break;
	        case 12:
	        	next_state_date = neStatus.actTime;
	        	break;
	        case 20:
	        	next_state_date = new Date(neStatus.commit_time);
	        	break;
        }
        	        
        if ( next_state_date != null ) {
	        Date currNeTime = this.neModule.getNeTime();
	        long timeToStateChange = next_state_date.getTime() - 
	        	currNeTime.getTime();
	        if ( timeToStateChange > 180000 ) { // next state change is more than 3 minutes away
	        	next_poll = System.currentTimeMillis() + 60000; // Poll in a minute again...
	        }	
	        
	        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
	        pollingThread.setNextPollingTime(se, next_poll);
        }
        
        return prgr;
    }

    public void startUpload(SoftwareEntry entry, IDownloadStatus status) {
    }

    public void startUpload(DownloadDataSet ds, IDownloadStatus status) {
    }

    public void setConfig(Env config) {
    }

    public Env getConfig(Env config) {
        return null;
    }

    public boolean restart(Date resetTime) {
        return false;
    }

    /**
     * Dispatches the command id chosen by the client and returns true only for a handled id. The
     * reschedule ids are sums of 256, 512 and 65536 (768 = 256 + 512, 66304 = 65536 + 768), so any
     * mix of those feature bits maps to reschedule. An unknown id logs a warning; a missing one
     * returns false without logging.
     */
    @Override
    public boolean invoke(DownloadDataSet dataset) {
        Integer commandId = (Integer) dataset.get("Command");

        if (commandId != null) {
            switch (commandId.intValue()) {

                // reschedule:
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
            		this.cancelDownload(dataset);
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
	            default:
	            	break;
            }
            
            log.warn("invoke : Unhandled command id "+commandId);
        }

        return false;
    }

    /**
     * Reads the NE's software state in one batch over three objects and converts it to an
     * SWDLStatus. When status or current-download results are missing and an earlier status
     * exists, that same object is marked disconnected and returned. On success the new status
     * becomes last_reported_nestatus; on failure the defaults, status 0 and progress -2, are
     * returned.
     */
    private SWDLStatus readNeStatus() {
        
		ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer) locator.lookup(
                "ManagementServer", true);
        
        SWDLStatus retval = new SWDLStatus();
        retval.status = 0;
        retval.progress = -2;
        MOID swMoid = this.getSWDLMoid();
        MOID cdlMoid = this.getCurrentDownloadMoid(swMoid);
        MOID infMoid = this.getNeInfoMoid();
        try {
            Batch neStatus = new Batch();
            neStatus.getAttributes(swMoid, new String[] {
                    ATTR_PROGRESS, ATTR_STATUS, ATTR_DL_TIME, ATTR_ACT_TIME, ATTR_ST_TIME });
            neStatus.getAttributes(cdlMoid, new String[] {
            		ATTR_CDL_NRVERSION });
            neStatus.getAttributes(infMoid, new String[] {
            		ATTR_IM_VERSION });

        	AttributeList statAtts = null;
        	AttributeList cdlAtts = null;
        	AttributeList nifAtts = null;
        	try {
				mgtServer.executeBatch(neStatus);
				// Results are taken by position: 0 software, 1 current download, 2 NE info,
				// matching the order of the getAttributes calls above.
				statAtts = (AttributeList) ((BatchGet)neStatus.getBatchList().get(0)).getResult();
				cdlAtts = (AttributeList) ((BatchGet)neStatus.getBatchList().get(1)).getResult();
				nifAtts = (AttributeList) ((BatchGet)neStatus.getBatchList().get(2)).getResult();
			} catch (EquipmentCommunicationException ex) {
				// failed to contact NE
			} catch (Exception ex) {
                log.error("readNeStatus:Unexpected error", ex);
			}
    	
			if ( (statAtts == null || cdlAtts == null) && last_reported_nestatus != null ) {
        		last_reported_nestatus.connected = false;
        		return last_reported_nestatus;
        	}
			
			Object im_version = this.extractAttributeValue(nifAtts,ATTR_IM_VERSION);
			if( im_version != null  && im_version instanceof String) {
	            String im_ver_str = (String) im_version;
				if ( ! (im_ver_str).startsWith("1.0") ) {
					retval.commit_supported = true;
				}
				
				retval.imVersion = im_ver_str;
	        }
			
				
			Object prgr = this.extractAttributeValue(statAtts,ATTR_PROGRESS);
			if( prgr != null  && prgr instanceof Integer) {
				retval.progress = ((Integer) prgr).intValue();
	        }
			
			Object stat = this.extractAttributeValue(statAtts,ATTR_STATUS);
			if( stat != null  && stat instanceof AxxEnum) {
				// The NE status value is mapped to the entry status codes used here. A success (7)
				// with a nonzero commit time from readCommitTime becomes 20 and keeps that time,
				// for example -1 for a manual commit.
				int tmn_stat = AXXMETRONEModule.swdlStatusToSoftwareEntryStatus(((AxxEnum) stat).value());
				if ( tmn_stat == 7 ) {
					if ( last_reported_nestatus != null ) {
						// True when the IM version differs from the last read, null on one side
						// counting as a difference; the 5 s wait then lets the NE settle before
						// readCommitTime.
						if ( last_reported_nestatus.imVersion == null ? retval.imVersion != null
								: ! last_reported_nestatus.imVersion.equals(retval.imVersion) ) {
							// IM version changed, wait before reading the commit time
							try {
								Thread.sleep(5000);
							} catch (Exception ex) {
								// Ignore
							}
						}
					}
					Long ct = (Long) mgtServer
						.invoke(this.getSWDLMoid(),"readCommitTime",new Object[0],new String[0]);
					if ( ct.longValue() != 0 ) {
						retval.commit_time = ct.longValue();
						tmn_stat = 20;
					}
				}
				retval.status = tmn_stat;
	        }
			
			// Scheduled times at or below 1000 ms are replaced by the epoch, the value the text
			// helpers and getProgress treat as unset.
			Object dlTime = this.extractAttributeValue(statAtts,ATTR_DL_TIME);
			if( dlTime != null  && dlTime instanceof Date) {
	            retval.dlTime = (Date) dlTime;
	            if ( retval.dlTime.getTime() <= 1000) {
	            	// Treat near-epoch times as unset
	            	retval.dlTime = new Date(0);
	            }
	        }
	        
	        Object actTime = this.extractAttributeValue(statAtts,ATTR_ACT_TIME);
			if( actTime != null  && actTime instanceof Date) {
	            retval.actTime = (Date) actTime;
	            if ( retval.actTime.getTime() <= 1000) {
	            	// Treat near-epoch times as unset
	            	retval.actTime = new Date(0);
	            }
	        }
	        
	        Object stTime = this.extractAttributeValue(statAtts,ATTR_ST_TIME);
			if( stTime != null  && stTime instanceof Date) {
	            retval.stTime = (Date) stTime;
	        }
	        
	        // The current download's version string is split into name and version the same way as
	        // the NR attributes in resolveNeEntry.
	        Object version = this.extractAttributeValue(cdlAtts,ATTR_CDL_NRVERSION);
	        if( version != null  && version instanceof String) {
	            String dlName = AXXMETRONEModule.resolveSWName((String) version);
	            String dlVersion = AXXMETRONEModule
	                    .resolveSWVersion((String) version);
	            retval.nrVersion = dlVersion;
	            retval.nrName = dlName;
	        }
	        // Only a completed read replaces the cached status; the disconnected return above
	        // leaves it as it was.
	        last_reported_nestatus = retval;
        } catch (Exception ex) {
            log.error("Unable to read 'Progress' and 'Status'", ex);
        }
        return retval;
    }

    /**
     * Returns the attribute's value, or null when the list has no attribute of that name.
     */
    private Object extractAttributeValue(AttributeList list, String attName) {
    	Attribute att = list.getAttribute(attName);
    	if ( att != null ) {
    		return att.getValue();
    	}
		return null;
	}

	/**
	 * Builds entries for the running, standby and rollback NRs in that order, leaving out any
	 * without an id. AggSlot5State from the redundancy object is merged into the same attribute
	 * list so resolveNeEntry can see it. If the software attributes cannot be read, the list is
	 * empty.
	 */
	private ArrayList getNeSoftwareEntries() {
        
		ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer) locator.lookup(
                "ManagementServer", true);

        MOID swMoid = this.getSWDLMoid();

        AttributeList swAttList = null;
        if (swMoid != null) {
            try {

                String[] swAtts = { ATTR_RUNNING_NR, ATTR_STANDBY_NR, ATTR_ROLLBCK_NR };

                swAttList = mgtServer.getAttributes(swMoid, swAtts);

            } catch (Exception ex) {
                log.error("Unable to read '" + ATTR_RUNNING_NR + "' & '"
                        + ATTR_STANDBY_NR, ex);
            }

        }

        MOID redMoid = this.getRedundancyMoid();
        AttributeList redAttList = null;
        if (redMoid != null) {
            try {

                String[] redAtts = { ATTR_RED_AGG5, };

                redAttList = mgtServer.getAttributes(redMoid, redAtts);

                swAttList.addAll(redAttList);
            } catch (Exception ex) {
                log.error("Unable to read redundancy attributes", ex);
            }
        }

        ArrayList holder = new ArrayList();

        if (swAttList == null) {
            return holder;
        }

        SoftwareEntry nrEntry = resolveNeEntry(swAttList, ATTR_RUNNING_NR);
        SoftwareEntry sbEntry = resolveNeEntry(swAttList, ATTR_STANDBY_NR);
        SoftwareEntry rbEntry = resolveNeEntry(swAttList, ATTR_ROLLBCK_NR);

        if (nrEntry != null) {
            holder.add(nrEntry);
        }
        if (sbEntry != null) {
            holder.add(sbEntry);
        }
        if (rbEntry != null) {
            holder.add(rbEntry);
        }

        return holder;
    }

    /**
     * Makes an entry for one NR attribute, or null when the attribute is missing or empty. Running
     * gets status 1. Standby gets 15 if its version equals the running one, else 16; rollback gets
     * 0 or 14 the same way, and both record that status for getFeatures. Example: a rollback
     * version differing from the running one gives type 17, status 14 and offers rollback bit
     * 4096.
     */
    private SoftwareEntry resolveNeEntry(AttributeList neAtts, String attName) {
        SoftwareEntry se = null;

        // A missing or non-enum AggSlot5State counts as active.
        boolean agg5Active = true;

        Attribute agg5State = neAtts.getAttribute(ATTR_RED_AGG5);

        if(agg5State != null && agg5State.getValue() instanceof AxxEnum) {
            AxxEnum agg5StateVal = (AxxEnum) agg5State.getValue();
            agg5Active = agg5StateVal.value() == AGG_ACTIVE_STATE;
        }

        Attribute att = neAtts.getAttribute(attName);
        if (att != null) {
            String softwareId = (String) att.getValue();
            if (softwareId != null && softwareId.length() > 0) {
                String softwareName = AXXMETRONEModule
                        .resolveSWName(softwareId);
                String softwareVersion = AXXMETRONEModule
                        .resolveSWVersion(softwareId);
                se = new SoftwareEntry();

                se.setType(15);
                se.setName(softwareName);
                se.setVersion(softwareVersion);
                se.setLocation("On equipment");

                // The running entry is shown as type 16 only when AggSlot5 is not active, while
                // standby is shown as 16 only when it is active.
                if (attName.equals(ATTR_RUNNING_NR)) {
                    se.setStatus(1);
                    if(!agg5Active) {
                    	se.setType(16);
                    }
                } else {
                    boolean isStdby = attName.equals(ATTR_STANDBY_NR);
                    Attribute running = neAtts.getAttribute(ATTR_RUNNING_NR);
                    if (running != null) {
                        String runningId = (String) running.getValue();
                        String runningVer = AXXMETRONEModule
                                .resolveSWVersion(runningId);
                        if (softwareVersion.equals(runningVer)) {
                            if (isStdby) {
                            	if(agg5Active){
                            		se.setType(16);
                            	}
                                se.setStatus(15);
                                this.standbySwStatus = 15;
                            } else {
                                se.setType(17);
                                se.setStatus(0);
                                this.rollbackSwStatus = 0;
                            }
                        } else {
                            if (isStdby) {
                            	if(agg5Active){
                            		se.setType(16);
                            	}
                                se.setStatus(16);
                                this.standbySwStatus = 16;
                            } else {
                                se.setType(17);
                                se.setStatus(14);
                                this.rollbackSwStatus = 14;
                            }
                        }
                    } else {
                        // Without a running id to compare against, standby is 16 and rollback 14,
                        // and the rollback entry keeps type 15.
                        if (isStdby) {
                        	if(agg5Active){
                        		se.setType(16);
                        	}
                            se.setStatus(16);
                            this.standbySwStatus = 16;
                        } else {
                            se.setStatus(14);
                            this.rollbackSwStatus = 14;
                        }
                    }
                }
            } else {
                // An empty rollback id resets rollbackSwStatus to 0 so rollback is no longer
                // offered; an empty standby id leaves standbySwStatus as it was.
                if (attName.equals(ATTR_ROLLBCK_NR)) {
                    this.rollbackSwStatus = 0;
                }
            }
        }

        return se;
    }

    /**
     * Finds this NE's software object: a direct query with exactly one match wins, otherwise the
     * Software reference of the single Device object is followed. No or several devices, a missing
     * reference or any error give null. getRedundancyMoid and getNeInfoMoid use the same lookup
     * for their own class and reference.
     */
    private MOID getSWDLMoid() {

        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            MOID swMoidGhost = new MOID(CLASS_SOFTWARE, null, ne.getResourceId());

            MOIDList list = mgtUtil.getMgtService().queryMBeans(swMoidGhost);
            if (list.size() == 1) {
                return list.getMOID(0);
            } 

            MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
            
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() == 1) {
            	deviceMoid = dlist.getMOID(0);
            } else {
            	return null;
            }
            
            AttRef sw = (AttRef) mgtUtil.getAttribute(deviceMoid,
                    ATTR_SOFTWARE);

            if (sw == null) {
                return null;

            }

            return sw.getMoid();

        } catch (Exception ex) {
            log.error("Unable to get the SWDL MOID", ex);
        }

        return null;
    }

    private MOID getRedundancyMoid() {

        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            MOID redMoidGhost = new MOID(CLASS_REDUNDANCY, null, ne.getResourceId());

            MOIDList list = mgtUtil.getMgtService().queryMBeans(redMoidGhost);
            if (list.size() == 1) {
                return list.getMOID(0);
            } 

            MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
            
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() == 1) {
            	deviceMoid = dlist.getMOID(0);
            } else {
            	return null;
            }
            
            AttRef red = (AttRef) mgtUtil.getAttribute(deviceMoid,
                    ATTR_REDUNDANCY);

            if (red == null) {
                return null;

            }

            return red.getMoid();

        } catch (Exception ex) {
            log.error("Unable to get the Redundancy MOID", ex);
        }

        return null;
    }
    
    private MOID getNeInfoMoid() {

        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            MOID redMoidGhost = new MOID(CLASS_NE_INFO, null, ne.getResourceId());

            MOIDList list = mgtUtil.getMgtService().queryMBeans(redMoidGhost);
            if (list.size() == 1) {
                return list.getMOID(0);
            } 

            MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
            
            MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() == 1) {
            	deviceMoid = dlist.getMOID(0);
            } else {
            	return null;
            }
            
            AttRef info = (AttRef) mgtUtil.getAttribute(deviceMoid,
            		ATTR_NE_INFO);

            if (info == null) {
                return null;
            }

            return info.getMoid();

        } catch (Exception ex) {
            log.error("Unable to get the Redundancy MOID", ex);
        }

        return null;
    }

    /**
     * Follows the CurrentDownload reference of the given software object; returns null when it is
     * unset or the read fails.
     */
    private MOID getCurrentDownloadMoid(MOID swdlMoid) {
        try {
            BSUtil mgtUtil = BSUtil.getInstance();
            AttRef cdl = (AttRef) mgtUtil.getAttribute(swdlMoid, ATTR_CURRENT_DL);

            if (cdl == null) {
                return null;

            }
            return cdl.getMoid();
        } catch (Exception ex) {
            log.error("Unable to get the CurrentDownload MOID", ex);
        }

        return null;
    }

	/**
	 * Records notification text for status display. Event 2.1.40 stores the translated download
	 * text. Event 2.1.39 goes to the flash text when its text contains "lash", which matches
	 * "Flash" and "flash", and to the activation text otherwise. Any alarm that passes the filter
	 * replaces last_err_event.
	 */
	public void handleNotification(Notification notification, Object handback) {
		if ( notification instanceof EventNotification ) {
			final EventNotification en = (EventNotification) notification;
			if ( "2.1.40".equals(en.getEventId()) ) {
				last_dl_event = " (" + this.translate(en.getAdditionalText()) + ")";
			} else if ( "2.1.39".equals(en.getEventId()) ) {
				if ( en.getAdditionalText().indexOf("lash") != -1 ) {
					last_flash_event = " (" + en.getAdditionalText() + ")";
				} else {
					last_act_event = " (" + en.getAdditionalText() + ")";
				}
				
			}
		} else if (notification instanceof AlarmNotification) {
			last_err_event = notification.getAdditionalText();
		}
		
	}

	/**
	 * Feeds each notification in list order through handleNotification, so later ones overwrite
	 * the stored texts.
	 */
	public void handleNotifications(List notifications, Object handback) {
		Iterator iter = notifications.iterator();
		while( iter.hasNext() ) {
			this.handleNotification((Notification) iter.next(), handback);
		}
	}
	
	/**
	 * Static table shared by all instances; the constructor fills it and translate reads it.
	 */
	private final static HashMap SERIAL_TO_TXT = new HashMap();
		
	// Maps the part number prefix of an event text to a readable file description
	private String translate(String evtTxt) {
		// Only text longer than 8 characters is looked up, with its first 8 characters as the key:
		// "44019-03 loaded" becomes "KERNEL file". Text whose prefix is not in the table, or that
		// is 8 characters or fewer, is returned unchanged.
		if ( evtTxt.length() > 8 ) {
			String prefix = evtTxt.substring(0,8);
			
			String txt = (String) SERIAL_TO_TXT.get(prefix);
			if( txt != null ) {
				return txt;
			}
		}
		return evtTxt;
	}

}
