package no.dravivio.bs.swdl.module;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.tftp.axxtftp.AXXTFTPMBean;

/**
 * The way this works is that the config is fetched/set by 2 objects - the BackupCDB and the RestoreCDB. 
 * A download (restore) uses the RestoreCDB object, an upload (backup) uses the BackupCDB object.
 *
 * The main area where this is different from AXXEDGEDeviceDestination is
 * when generating the attributesets to send.
 * Local filename is the one to upload/download, path relative to the TFTP server root.
 * 
 */
public class AXXEDGEConfigDestination extends AbstractDestination {
	private static Logger log = Logger.getLogger(AXXEDGEConfigDestination.class);
	/**
	 * Folder prefix for generated backup file names; index 5 is also the type passed to
	 * registerDownload.
	 */
	private static String configRoot = DownloadModuleId.typeStrings[5];
	private static final String ATTR_FILENAME = "FileName";
	private static final String ATTR_TFTPADDR = "TftpServerAddress";
	private static final String ATTR_TRIGGER = "Trigger";
	private static final String ATTR_NORESTART = "NoRestart";

	private MOID deviceMoid;
	private MOID backupMoid;
	private MOID restoreMoid;
	private ArrayList software;
	private IDownloadStatus downloadStatus;
	private int currentStatus;
	private String ipAdresses;
	private Date restartTime;
	private long restartTimer;

	public AXXEDGEConfigDestination() {
		currentStatus = 0;
		ipAdresses = null;
	}

	/**
	 * Not a folder
	 * 
	 * @return always false
	 */
	public boolean isFolder() {
		return false;
	}

	public void initDownload(DownloadDataSet dataset) {
		// An empty String placeholder. startDownload casts "Restart" to Date, so it must be
		// replaced by a Date or null first.
		dataset.put("Restart", "");
	}

	public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {
		// The dataset must hold a SoftwareEntry under "SoftwareEntry".
		startDownload((SoftwareEntry) dataset.get("SoftwareEntry"), (Date) dataset
				.get("Restart"), false, status);
	}

	public void cancelDownload(DownloadDataSet dataSet) {
	}

	/**
	 * Perform a restore. The filename given must be the _full_ name (path relative
	 * to the TFTP server root)
	 * 
	 */
	public void startDownload(SoftwareEntry entry, Date resetTime,
			boolean switchBank, IDownloadStatus status) {
		// Retrieve the necessary information for the download,
		// start download, set status and report progress
		this.restartTime = resetTime;
		Exception ex = null;
		String errorText = null;
		StatusPollingThread pollingThread = StatusPollingThread.getInstance();

		FileTransferService fts = neModule.getFileTransferService();
		// The location is sent as the file name without change, so it must already be relative to
		// the TFTP root.
		String fileName = entry.getLocation();
		// We must send the destination address of the TFTP server.
		String ip = getTFTPConnectionAddress(fts.serverIP(), ne.getResourceId()
				.getId());

		if (errorText == null) {
			downloadStatus = status;
			try {
				entry.setStatus(3);
				status.refreshStatus(entry, module);
				initObjects(); // Gets handles to objects on EDGE
				BSUtil bsUtil = BSUtil.getInstance();
				HashMap atts = new HashMap();
				AxxEnum trigger = new AxxEnum(0x01);
				atts.put(ATTR_FILENAME, fileName);
				atts.put(ATTR_TFTPADDR, new IPAddress(ip));
				atts.put(ATTR_TRIGGER, trigger);
				// We do the restart via another function where it can be scheduled.
				atts.put(ATTR_NORESTART, new Integer(0x01));

				// Registered before Trigger is written, so the transfer is known to the file
				// transfer service before the equipment can begin it.
				fts.registerDownload(ipAdresses, DownloadModuleId.typeStrings[5],
						entry.getLocation());
				bsUtil.setAttributes(restoreMoid, atts);
				entry.setAdditionalStatusInfo("Config download from file: "
						+ fileName);
				// 1 means transfer running; getProgress keeps it there until completion or
				// failure.
				currentStatus = 1;
				pollingThread.directFeedback(module, entry);

				pollingThread.addPolling(entry, module.getDownloadModuleId());
			} catch (java.lang.Exception e) {
				errorText = "Unable to initialise config download!";
				ex = e;
			}
		}
		// On any setup failure the entry and currentStatus are set to 2. Feedback is sent directly
		// because no polling was added.
		if (errorText != null) {
			log.error(errorText, ex);
			entry.setAdditionalStatusInfo(errorText);
			entry.setStatus(2);
			currentStatus = 2;
			pollingThread.directFeedback(module, entry);
		}
	}

	/**
	 * Get the array of destinations. In this case, the array will always be null.
	 * 
	 * @return array with destinations.
	 */
	public ArrayList getSubDestinations() {
		return null;
	}

	/**
	 * currentStatus values used here: 0 idle, 1 running, 2 failed, 3 finished, 4 waiting to send
	 * restart.
	 */
	public int getProgress(SoftwareEntry entry) {
		int progress = 0;
		if (currentStatus != 4) {
			AXXTFTPMBean tftpServer = (AXXTFTPMBean) neModule
					.getFileTransferService();
			String typeStr;

			// isConfig entries are read as uploads and labelled backup; all others as downloads
			// labelled restore.
			if (entry.isConfig()) {
				progress = tftpServer.retrieveUploadProgress(ipAdresses);
				typeStr = "backup";
			} else {
				progress = tftpServer.retrieveDownloadProgress(ipAdresses);
				typeStr = "restore";
			}

			// -1 is shown as 0 progress and -3 becomes -1 plus failure. Other values pass through
			// unchanged.
			if (progress == -1) {
				progress = 0;
			} else if (progress == -3) {
				progress = -1;
				entry.setStatus(2);
				entry.setAdditionalStatusInfo("Config " + typeStr + " failed!");
				currentStatus = 2;
				tftpServer.clearDownloadProgress(ipAdresses);
			}

			// With a restart pending, progress is held at 99 so completion is not reported before
			// the restart is sent.
			if (progress >= 100) {
				if (restartTime != null) {
					progress = 99;
					entry.setStatus(5);
					currentStatus = 4;
					tftpServer.clearDownloadProgress(ipAdresses);
					restartTimer = System.currentTimeMillis();
					entry.setAdditionalStatusInfo("Waiting 5 seconds before sending restart...");
				} else {
					progress = 100;
					String statusText = "Config " + typeStr + " finished!";
					downloadStatus.setStatusText(module, statusText);
					entry.setStatus(7);
					currentStatus = 3;
				}
				tftpServer.clearDownloadProgress(ipAdresses);
			} else if (progress != -1) {
				currentStatus = 1;
			}
		} else {
			// The restart goes out on the first poll after 5000 ms, e.g. finished at t, polled at
			// t+3000 and t+6000: sent at t+6000.
			if (System.currentTimeMillis() > restartTimer + 5000) {
				try {
					progress = 100;
					// A false result still ends as finished, just without the info text; only an
					// exception marks the entry failed.
					if (restart(restartTime)) {
						entry.setAdditionalStatusInfo("Restart initiated, equipment might be offline for some time.");
					}
					entry.setStatus(7);
					currentStatus = 3;
				} catch (Exception ex) {
					entry.setAdditionalStatusInfo("Restart failed!");
					entry.setStatus(2);
					currentStatus = 2;
				}
			} else {
				progress = 99;
			}
		}
		entry.setProgress(progress);
		return progress;
	}

	/**
	 * Fetch the content of this destination level (mostly interesting for folders
	 * only)
	 * 
	 * @param refresh
	 *            If true, the list is rebuilt.
	 * @return the list of SoftwareEntry objects for this level.
	 */
	public ArrayList getSoftware(boolean refresh) {
		// Rebuilding also resets currentStatus to 0, discarding any earlier transfer state.
		if (refresh || software == null) {
			currentStatus = 0;
			if (downloadStatus != null) {
				downloadStatus.refreshStatus(null, module);
			}
			software = new ArrayList();
			// A single entry representing the configuration on the equipment
			SoftwareEntry sm = new SoftwareEntry();
			sm.setType(10);
			sm.setVersion("");
			sm.setStatus(1);
			sm.setName("Configuration");
			sm.setLocation("On equipment");
			software.add(sm);
		}
		return software;
	}

	/**
	 * Initialise objects necessary for downloading, assume successful, so all the
	 * objects and their attributes must exist - else this throws an exception.
	 * 
	 * @throws Exception
	 *             if we cannot initialise what we need.
	 */
	private void initObjects() throws Exception {
		String configAtt = "ConfigData";
		String backupAtt = "BackupCDB";
		String restoreAtt = "RestoreCDB";

		BSUtil bsUtil = BSUtil.getInstance();
		// Get Device object in order to get reference to CDB objects
		deviceMoid = new MOID(null, "device", ne.getResourceId());
		MOIDList list = bsUtil.getMgtService().queryMBeans(deviceMoid);
		// The first Device match is used. Without one, an exception is thrown, which callers
		// report as a failed start.
		if (list != null && list.size() > 0) {
			deviceMoid = list.getMOID(0);
			AttRef configData = (AttRef) bsUtil.getAttribute(deviceMoid,
					configAtt);
			AttRef backupCDB = (AttRef) bsUtil.getAttribute(
					configData.getMoid(), backupAtt);
			backupMoid = backupCDB.getMoid();
			AttRef restoreCDB = (AttRef) bsUtil.getAttribute(configData
					.getMoid(), restoreAtt);
			restoreMoid = restoreCDB.getMoid();
		} else {
			throw new Exception("Unable to find necessary Device object!");
		}
	}

	public void startUpload(SoftwareEntry entry, IDownloadStatus status) {
		DownloadDataSet ds = new DownloadDataSet();
		ds.put("SoftwareEntry", entry);
		startUpload(ds, status);
	}

	/**
	 * Perform an upload (backup of current config on the equipment) <br>
	 * The DownloadDataSet has the following possible entries
	 * <ul>
	 * <li>SoftwareEntry - the entry to upload</li>
	 * <li>Filename - the filename to use on the server. If not supplied, a default
	 * name is used</li>
	 * </ul>
	 * 
	 * @param ds
	 *            data set with specific parameters.
	 * @param status
	 *            Callback notification.
	 */
	public void startUpload(DownloadDataSet ds, IDownloadStatus status) {
		SoftwareEntry entry = (SoftwareEntry) ds.get("SoftwareEntry");
		String cdb_fn = (String) ds.get("Filename");

		if (entry == null) {
			// Without an entry, the single fresh entry from getSoftware(true) is used; this also
			// resets currentStatus.
			ArrayList cfgEntry = getSoftware(true);
			if (cfgEntry != null && cfgEntry.size() > 0) {
				entry = (SoftwareEntry) cfgEntry.get(0);
			}
		}
		// Cleared so getProgress never schedules a restart after a backup.
		this.restartTime = null;
		Exception ex = null;
		String errorText = null;
		FileTransferService fts = neModule.getFileTransferService();
		String ip = getTFTPConnectionAddress(fts.serverIP(), ne.getResourceId().getId());

		if (errorText == null) {
			downloadStatus = status;
			try {
				entry.setStatus(8);
				status.refreshStatus(entry, module);
				initObjects(); // Gets handles to objects on EDGE
				BSUtil bsUtil = BSUtil.getInstance();

				HashMap atts = new HashMap();
				String eqType = bsUtil.getMgtService().getEquipmentType(ne.getResourceId());
				eqType = mapEqTypeToBrandType(eqType);

				String fileName = null;
				// An empty name counts as absent. E.g. Filename "site1" and type "X" give
				// "<configRoot>/site1.X.cdb".
				if (cdb_fn != null && cdb_fn.length() > 0) {
					fileName = configRoot + "/" + cdb_fn + "." + eqType + ".cdb";
				} else {
					// Second resolution: two default-named backups of the same NE within one
					// second get the same name.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
					fileName = configRoot + "/" + ne.getResourceId() + "_" + dateFormat.format(new Date()) + "." + eqType + ".cdb";
				}

				AxxEnum trigger = new AxxEnum(0x01);
				atts.put(ATTR_FILENAME, fileName);
				atts.put(ATTR_TFTPADDR, new IPAddress(ip));
				atts.put(ATTR_TRIGGER, trigger);

				// Registered under ipAdresses, the same key getProgress uses to read and clear
				// progress.
				fts.registerUpload(ipAdresses, fileName);
				bsUtil.setAttributes(backupMoid, atts);

				StatusPollingThread pollingThread = StatusPollingThread.getInstance();
				pollingThread.addPolling(entry, module.getDownloadModuleId());
				status.setStatusText(module, "Config upload to file: " + fileName);
			} catch (java.lang.Exception e) {
				errorText = "Unable to initialise config upload!";
				ex = e;
			}
		}
		if (errorText != null) {
			log.error(errorText, ex);
			status.setStatusText(module, errorText);
			entry.setStatus(2);
			status.refreshStatus(entry, module);
		}
	}

	public void setConfig(Env config) {
	}

	public Env getConfig(Env c) {
		return c;
	}

	@Override
	public int getStatus() {
		return currentStatus;
	}

	/**
	 * Overridden to perform necessary setup when NE is set.
	 * 
	 * @param ne
	 *            The network element for this entry
	 */
	@Override
	public void setNE(MOID ne) {
		super.setNE(ne);
		// ipAdresses is the key for all TFTP registration and progress calls. Without addresses,
		// the resource id string is used.
		ipAdresses = BSUtil.getInstance().getIPAdressesString(ne);
		if (ipAdresses == null) {
			ipAdresses = ne.getResourceId().toString();
		}
	}

	/**
	 * Restart the device through the NE module.
	 * 
	 * @param restartTime
	 *            when to restart the device
	 * @return true if the restart was initiated
	 */
	public boolean restart(Date restartTime) {
		// Delegated to the owning NE module, which builds the product specific restart request.
		return neModule.restart(restartTime);
	}
}
