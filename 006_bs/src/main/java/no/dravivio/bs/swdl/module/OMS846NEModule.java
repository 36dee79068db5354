/*
 * Registers the device and configuration download modules for the NE, reads the NE clock by
 * finding its SystemTime MBean, and requests a restart by writing attributes on the device's
 * Restart MBean. The time lookup and the restart both start from the NE's resource id and resolve
 * MOIDs through the management service.
 */
package no.dravivio.bs.swdl.module;

import java.util.Date;
import java.util.HashMap;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * Main NEModule for the OMS846 Equipment.
 */

public class OMS846NEModule extends NEModule {
	private static Logger log = Logger.getLogger(OMS846NEModule.class);

	protected static final String CLASS_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";

	protected static final String CLASS_TIME = "no.dravivio.im.AXXEDGE.device.Time";

	protected static final String CLASS_SYSTIME = "no.dravivio.im.AXXEDGE.device.SystemTime";

	private static String DEVICE_TIME_ATT = "Time";

	private static String TIME_SYSTEMTIME_ATT = "SystemTime";

	private static String NE_TIME_ATT = "Time";

	private static final String DEVICE_OID = "device";

	private int portNr = 0;

	@Override
	public void initDownloadModules() {
		portNr = -1;
		ISoftwareDestination d = new OMS846DeviceDestination(null, 0, portNr, null, 0);
		DownloadModule m = new DownloadModule(ne, "Device", 0, true);
		addDownloadModule(m, d);

		d = new AXXEDGEConfigDestination();
		m = new DownloadModule(ne, "Configuration", 5, false);
		addDownloadModule(m, d);
	}

	@Override
	public Date getNeTime() {
		MOID timeMoid = null;
		BSUtil bsUtil = BSUtil.getInstance();
		try {
			// Fast path: query the SystemTime class directly and accept only exactly one match;
			// zero or several matches fall back to following the device, Time and SystemTime
			// references.
			MOID timeMoidGhost = new MOID(CLASS_SYSTIME, null, ne.getResourceId());
			MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
			if (list.size() == 1) {
				timeMoid = list.getMOID(0);
			} else {
				// The device is found by its object id rather than its class.
				MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());
				MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
				if (dlist.size() == 1) {
					deviceMoid = dlist.getMOID(0);
					AttRef dtime = (AttRef) bsUtil.getAttribute(deviceMoid, DEVICE_TIME_ATT);
					if (dtime != null) {
						// Search for the SystemTime MOID
						MOID dtimeMoid = dtime.getMoid();
						AttRef stime = (AttRef) bsUtil.getAttribute(dtimeMoid, TIME_SYSTEMTIME_ATT);
						if (stime != null) {
							timeMoid = stime.getMoid();
						}
					}
				}
			}
			if (timeMoid != null) {
				// Get the NE Time as an object
				return (Date) bsUtil.getMgtService().getAttribute(timeMoid, NE_TIME_ATT);
			} else {
				log.error("Unable to get the TimeProtocol MOID");
			}
		} catch (EquipmentCommunicationException ex) {
			// communication errors are ignored silently
		} catch (Exception ex) {
			// any error will cause us to return epoch
			log.error("Unable to get the NE time", ex);
		}
		// Every failure ends here with the epoch, so callers get a Date of 0 ms rather than null;
		// communication errors reach it without logging.
		return new Date(0);
	}

	@Override
	public void refresh() {
	}

	@Override
	public int getFeatures() {
		// bit mask of the supported features
		int f = 153;
		return f;
	}

	@Override
	public boolean restart(Date restartTime) {
		BSUtil bsUtil = BSUtil.getInstance();
		ManagementServer mgtService = BSUtil.getInstance().getMgtService();

		MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());

		MOIDList list = mgtService.queryMBeans(deviceMoid);
		// A null or empty result gives false without writing anything; with several matches only
		// the first device is used.
		if ((list != null) && (list.size() > 0)) {
			deviceMoid = list.getMOID(0);

			try {
				// first we need to find the moid of the restart MBean
				AttRef ref = (AttRef) bsUtil.getAttribute(deviceMoid, "Restart");
				// A missing Restart reference throws inside the try, so the method returns false.
				MOID restartMoid = ref.getMoid();

				HashMap restartData = new HashMap();

				int resetType = 2;
				int r = 1;

				// an immediate restart needs no restart date, otherwise the restart is scheduled
				if (restartTime.getTime() == SWDownload.immediateDate.getTime()) {
					// The match is by millisecond value, so only a time equal to
					// SWDownload.immediateDate counts as immediate; any other time gives status 3
					// plus a RestartDate. A null restartTime throws and returns false.
					r = 2;
				} else {
					r = 3;
					restartData.put("RestartDate", restartTime);
				}

				AxxEnum fileType = new AxxEnum(resetType);

				restartData.put("FileType", fileType);
				restartData.put("RestartStatus", new AxxEnum(r));

				// All restart attributes go in one write; true means the write returned, not that
				// the NE has restarted.
				bsUtil.setAttributes(restartMoid, restartData);

				return true;
			} catch (Exception e) {
				log.error("Restart failed!", e);
				return false;
			}
		} else {
			return false;
		}
	}
}
