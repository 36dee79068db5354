package no.dravivio.bs.swdl.module;

import java.util.Date;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Main NEModule for the AXXMETRO Equipment.
 */
public class AXXMETRONEModule extends NEModule {
	protected static Logger log = Logger.getLogger();

	/**
	 * Values of the device's SWDL operational status; swdlStatusToSoftwareEntryStatus has no case
	 * for NOT_INITED, so it maps to 0 like IDLE.
	 */
	public static final int //
			DOWNLOAD_OPER_STATUS__NOT_INITED = 0, //
			DOWNLOAD_OPER_STATUS__IDLE = 1, //
			DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD = 2, //
			DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD = 3, //
			DOWNLOAD_OPER_STATUS__DOWNLOADING = 4, //
			DOWNLOAD_OPER_STATUS__FLASHING = 5, //
			DOWNLOAD_OPER_STATUS__AWAITING_ACTIVATION = 6, //
			DOWNLOAD_OPER_STATUS__ACTIVATING = 7, //
			DOWNLOAD_OPER_STATUS__COMPLETE = 8, //
			DOWNLOAD_OPER_STATUS__ROLLBACK = 9, //
			DOWNLOAD_OPER_STATUS__NR_ALIGN = 10, //
			DOWNLOAD_OPER_STATUS__FAILED = 11, //
			DOWNLOAD_OPER_STATUS__AWAITING_COMMIT = 12; //

	public static final int //
			CDB_OPER_STATUS__NOT_INITED = 0, //
			CDB_OPER_STATUS__IDLE = 1, //
			CDB_OPER_STATUS__AWAITING_DOWNLOAD = 2, //
			CDB_OPER_STATUS__DOWNLOADING = 3, //
			CDB_OPER_STATUS__UPLOADING = 4, //
			CDB_OPER_STATUS__AWAITING_RESTORE = 5, //
			CDB_OPER_STATUS__RESTORING = 6, //
			CDB_OPER_STATUS__COMPLETE = 7, //
			CDB_OPER_STATUS__FAILED = 8; //

	/**
	 * The MGDL set starts at 1 and has no NOT_INITED value.
	 */
	public static final int //
			MGDL_OPER_STATUS__IDLE = 1, //
			MGDL_OPER_STATUS__AWAITING_DOWNLOAD = 2, //
			MGDL_OPER_STATUS__DOWNLOADING = 3, //
			MGDL_OPER_STATUS__COMPLETE = 4, //
			MGDL_OPER_STATUS__FAILED = 5; //

	public static final int CDB_OPER__BACKUP = 1, //
			CDB_OPER__RESTORE = 2;

	protected static final String CLASS_DEVICE = "no.dravivio.im.AXXMETRO.device.Device";
	protected static final String CLASS_TIMEPROTOCOL = "no.dravivio.im.AXXMETRO.device.TimeProtocol";
	protected static final String ATTR_TIMEPROTOCOL = "TimeProtocol";
	protected static final String ATTR_TIMESTAMP = "Time";

	protected static final String ERR_CHECK_SSH_SERVER = "Please verify the SSH Server settings.";
	protected static final String ERR_INTERNAL_SERVER = "The internal server was probably not able to bind to the specified [interface:port].";
	protected static final String ERR_EXTERNAL_SERVER = "The system was not able to contact the external SSH Server.";

	/**
	 * Initialize the necessary SW Download Modules.
	 */
	@Override
	public void initDownloadModules() {
		ISoftwareDestination d = new AXXMETRODeviceDestination();
		DownloadModule m = new DownloadModule(ne, "Device", 0, true);
		addDownloadModule(m, d);

		// The Application module is registered only when the MGTAPP environment entry is set, so
		// there are two or three modules, with Device always first.
		if (config.getEnv("MGTAPP") != null) {
			d = new AXXMETROMgtAppDestination();
			m = new DownloadModule(ne, "Application", 4, false);
			addDownloadModule(m, d);
		}

		d = new AXXMETROConfigDestination();
		m = new DownloadModule(ne, "Configuration", 5, false);
		addDownloadModule(m, d);
	}

	@Override
	public int getFeatures() {
		// bit mask of the supported features
		int f = 128768;
		return f;
	}

	@Override
	public boolean restart(Date resetTime) {
		return false; // not implemented yet
	}

	/**
	 * Implementation not yet complete
	 */
	@Override
	public SoftwareEntry getNeStatusInfo() {
		return new SoftwareEntry();
	}

	@Override
	public Date getNeTime() {
		// Returns Date(0) instead of null on every failure, so callers always get a Date.
		MOID timeMoid = null;
		BSUtil bsUtil = BSUtil.getInstance();
		try {
			// fast-search for the Time MOID, otherwise look for it
			MOID timeMoidGhost = new MOID(CLASS_TIMEPROTOCOL, null, ne.getResourceId());
			MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
			// Exactly one match is needed; zero or several matches fall back to following the
			// Device's TimeProtocol reference.
			if (list.size() == 1) {
				// Successful fast search
				timeMoid = list.getMOID(0);
			} else {
				MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
				MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
				if (dlist.size() == 1) {
					deviceMoid = dlist.getMOID(0);
					// Search for the Time MOID
					AttRef tprot = (AttRef) bsUtil.getAttribute(deviceMoid, ATTR_TIMEPROTOCOL);
					// With no TimeProtocol reference, timeMoid stays null and the epoch is
					// returned.
					if (tprot != null) {
						timeMoid = tprot.getMoid();
					}
				}
			}
			if (timeMoid != null) {
				// Get the NE Time as an object
				return (Date) bsUtil.getMgtService().getAttribute(timeMoid, ATTR_TIMESTAMP);
			} else {
				log.error("Unable to get the TimeProtocol MOID");
			}
		} catch (Exception ex) { // any error will cause us to return epoch
			log.error("Unable to get the NE time", ex);
		}

		return new Date(0); // return the epoch (0)
	}

	/**
	 * Extract the server address from an [address:port] string. <br/>
	 * If there is no port, the whole string is returned.
	 * 
	 * @param serverIp
	 * @return String
	 */
	public static String extractServerIp(String serverIp) {
		int split = serverIp.indexOf(":");
		if (split != -1) {
			return serverIp.substring(0, split);
		} else {
			return serverIp;
		}
	}

	/**
	 * Extract the server port from an [address:port] string. <br/>
	 * If there is no valid port, port 22 is returned.
	 * 
	 * @param serverIp
	 * @return Integer
	 */
	public static Integer extractServerPort(String serverIp) {
		// Parses the text after the first colon: "host:2222" gives 2222, while "host:", "host:abc"
		// or "host" give 22.
		int split = serverIp.indexOf(":");
		if (split != -1) {
			String test = serverIp.substring(split + 1);
			try {
				return new Integer(test);
			} catch (Exception e) {
				// do nothing
			}
		}

		return new Integer(22); // default is port 22
	}

	/**
	 * Strip the .00 version segment of the file name. <br/>
	 * <br/>
	 * GX5001832-B0400.00 becomes: GX5001832-B0400 <br/>
	 * GX5001832-BC100.00 becomes: GX5001832-BC100 <br/>
	 * <br/>
	 * 
	 * @param defFileName
	 * @return String
	 */
	public static String resolveSWName(String defFileName) {
		// The part after the first '|' is used before cutting at the first '.', so a dot in the
		// server path does not shorten the name.
		int pipeIdx = defFileName.indexOf("|");
		if (pipeIdx != -1) {
			// slice out the whole server-path to the file
			defFileName = defFileName.substring(pipeIdx + 1);
		}

		int dot_idx = defFileName.indexOf(".");
		if (dot_idx != -1) {
			return defFileName.substring(0, dot_idx);
		} else {
			return defFileName;
		}
	}

	/**
	 * Resolve the SW version from the file name. <br/>
	 * Returns an empty string if the version can not be resolved.
	 * 
	 * @param defFileName
	 * @return String
	 */
	public static String resolveSWVersion(String defFileName) {
		int pipeIdx = defFileName.indexOf("|");
		if (pipeIdx != -1) {
			// slice out the whole server-path to the file
			defFileName = defFileName.substring(pipeIdx + 1);
		}

		// Without a dot the version is "", and so is any name whose part before the dot is shorter
		// than 16 characters, because the substring call throws and is caught.
		int dot_idx = defFileName.indexOf(".");
		if (dot_idx != -1) {
			try {
				String fileName = defFileName.substring(0, dot_idx);
				// Characters 8 and 9 hold the major and minor letters; everything from index 16 on
				// is the build part.
				String majorVersionStr = fileName.substring(8, 10);
				String minorVersionStr = fileName.substring(16);

				String majorVersion = "1.0";

				// 'A' is 65, so the first letter maps A=1, B=2 and the second A=0, B=1. Letters
				// "BC" with "07" from index 16 give "2.2.07".
				majorVersion = ((int) majorVersionStr.charAt(0) - 64) + "." + ((int) majorVersionStr.charAt(1) - 65);
				return majorVersion + "." + minorVersionStr;
			} catch (Throwable t) {
				// Ignore any exception or error.
			}
		}

		return "";
	}

	/**
	 * Translates a "SWDLOperStatus" to a "SoftwareEntryStatus".
	 * 
	 * @param metro The SWDLOperStatus value.
	 * @return The SoftwareEntryStatus value.
	 */
	public static int swdlStatusToSoftwareEntryStatus(int metro) {
		// Any value not listed, including NOT_INITED and IDLE, yields 0. The three translators
		// keep the same codes for shared states: 10 awaiting download, 3 downloading, 7 complete,
		// 2 failed.
		int seStatus = 0;
		switch (metro) {
		case DOWNLOAD_OPER_STATUS__IDLE:
			break;
		case DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD:
			seStatus = 17;
			break;
		case DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = 10;
			break;
		case DOWNLOAD_OPER_STATUS__DOWNLOADING:
			seStatus = 3;
			break;
		case DOWNLOAD_OPER_STATUS__FLASHING:
			seStatus = 4;
			break;
		case DOWNLOAD_OPER_STATUS__AWAITING_ACTIVATION:
			seStatus = 12;
			break;
		case DOWNLOAD_OPER_STATUS__ACTIVATING:
			seStatus = 13;
			break;
		case DOWNLOAD_OPER_STATUS__COMPLETE:
			seStatus = 7;
			break;
		case DOWNLOAD_OPER_STATUS__ROLLBACK:
			seStatus = 14;
			break;
		case DOWNLOAD_OPER_STATUS__NR_ALIGN:
			seStatus = 19;
			break;
		case DOWNLOAD_OPER_STATUS__FAILED:
			seStatus = 2;
			break;
		case DOWNLOAD_OPER_STATUS__AWAITING_COMMIT:
			seStatus = 20;
			break;
		}
		return seStatus;
	}

	/**
	 * Translates a "CDBOperStatus" to a "SoftwareEntryStatus".
	 * 
	 * @param metro The CDBOperStatus value.
	 * @return The SoftwareEntryStatus value.
	 */
	public static int cdbStatusToSoftwareEntryStatus(int metro) {
		// CDB uploading (8) and awaiting restore/restoring (12/13) share codes with the SWDL
		// awaiting-activation/activating states.
		int seStatus = 0;
		switch (metro) {
		case CDB_OPER_STATUS__IDLE:
			break;
		case CDB_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = 10;
			break;
		case CDB_OPER_STATUS__DOWNLOADING:
			seStatus = 3;
			break;
		case CDB_OPER_STATUS__UPLOADING:
			seStatus = 8;
			break;
		case CDB_OPER_STATUS__AWAITING_RESTORE:
			seStatus = 12;
			break;
		case CDB_OPER_STATUS__RESTORING:
			seStatus = 13;
			break;
		case CDB_OPER_STATUS__COMPLETE:
			seStatus = 7;
			break;
		case CDB_OPER_STATUS__FAILED:
			seStatus = 2;
			break;
		}
		return seStatus;
	}

	/**
	 * Translates a "MGDLOperStatus" to a "SoftwareEntryStatus".
	 * 
	 * @param metro The MGDLOperStatus value.
	 * @return The SoftwareEntryStatus value.
	 */
	public static int mgdlStatusToSoftwareEntryStatus(int metro) {
		int seStatus = 0;
		switch (metro) {
		case MGDL_OPER_STATUS__IDLE:
			break;
		case MGDL_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = 10;
			break;
		case MGDL_OPER_STATUS__DOWNLOADING:
			seStatus = 3;
			break;
		case MGDL_OPER_STATUS__COMPLETE:
			seStatus = 7;
			break;
		case MGDL_OPER_STATUS__FAILED:
			seStatus = 2;
			break;
		}
		return seStatus;
	}

	@Override
	public int getFileTransferServiceType() {
		return 2;
	}
}
