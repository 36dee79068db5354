/*
 * Reads the two software banks of a remote device from the management server and drives download,
 * bank switch and restart by writing attribute maps to management objects. initBankInfo derives
 * the device MOID from the remote MOID, follows PhysicalInventory and then Software to a table,
 * and fills banks, switchMoid, activeBank and partNumber from the first software row with a usable
 * operating bank. getFromEq calls it on every call, and restart calls it only when the device MOID
 * is still unset. startDownload either writes a switch-bank map or registers a file with the file
 * transfer service and writes a download map, then hands the entry to the status polling thread.
 * Errors from either path are reported in one shared block at the end.
 */
package no.dravivio.bs.swdl.module;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

/**
 * This class handles software download, bank switching and restart of an individual AXX10 device.
 */
public class AXX10DeviceDestination extends AXXEDGEDeviceDestination {
	/**
	 * Class name used with the derived index to build the device MOID in initBankInfo.
	 */
	protected static final String AXX10_DEVICE_CLASS = "no.dravivio.im.AXX10.device.Device";
	/**
	 * Remote MOID given to the constructor; its class name and object id drive naming and MOID
	 * construction.
	 */
	private MOID axx10Moid = null;
	/**
	 * Set only by initBankInfo; restart reads it to find the device's Restart reference.
	 */
	private MOID axx10DeviceMoid = null;
	/**
	 * Overwritten by the constructor with the simple class name of the remote MOID; it is used
	 * only in log and status texts.
	 */
	private String AXX10_TYPE = "AXX10";

	public AXX10DeviceDestination(MOID slot, int slotNumber, int portNumber, String itemNr, int type, MOID axx10) {
		super(slot, slotNumber, portNumber, itemNr, type);
		this.axx10Moid = axx10;
		String remoteClass = axx10Moid.getClassname();
		// Keeps the text after the last dot, e.g. "a.b.Dev" gives "Dev"; with no dot, lastIndexOf
		// returns -1 and the whole name is kept.
		AXX10_TYPE = remoteClass.substring(remoteClass.lastIndexOf(".") + 1);
	}

	/**
	 * @return the class of the Network element connected to this interface
	 *         (device)
	 */
	public String getNEClass() {
		return axx10Moid.getClassname();
	}

    /**
     * Reads the bank information from the equipment.
     * @see no.dravivio.bs.swdl.ISoftwareDestination#getFromEq()
     */
    @Override
    public ArrayList getFromEq() {
        // Re-reads the equipment on every call; if the read fails before the list is reset, the
        // previous banks list is returned.
        initBankInfo();
        return banks;
    }

    /**
     * This method reads the current bank info from the ICS.
     */
    private void initBankInfo() {
        try {
            String baseIndex = axx10Moid.getObjectId().toString();
            // Keeps the colon and everything after it, e.g. "x:5" gives ":5", which is appended to
            // "<AXX10>device"; with no colon, substring(-1) throws and the outer catch logs it.
            baseIndex = baseIndex.substring(baseIndex.indexOf(":"));

            // Replaced on each read, so an equipment with no matching row yields an empty list.
            banks = new ArrayList();
            BSUtil mgtUtil = BSUtil.getInstance();
            ManagementServer mgtService = mgtUtil.getMgtService();
            String physInvAtt = "PhysicalInventory";
            String swAtt = "Software";
            String swTypeAtt = "SwType";
            String opBankAtt = "OperBank";
            String nameAtt = "Name";
            String b1ProdNrAtt = "Bank1productNumber";
            String b1IcsAtt = "Bank1ics";
            String b2ProdNrAtt = "Bank2productNumber";
            String b2IcsAtt = "Bank2ics";
            MOID swMoid = null;
            int SOFTWARE = 1;
            int seekType = -1;
            axx10DeviceMoid = new MOID(AXX10_DEVICE_CLASS, "<AXX10>device" + baseIndex, ne.getResourceId());
            AttRef physInv = (AttRef)mgtUtil.getAttribute(axx10DeviceMoid, physInvAtt);
            AttRef sw = (AttRef)mgtUtil.getAttribute(physInv.getMoid(), swAtt);
            swMoid = sw.getMoid();
            // Only rows whose SwType value equals 1 are examined.
            seekType = SOFTWARE;
            AxxMBTableMBean table = (AxxMBTableMBean)MBeanProxy.createInstance(swMoid, mgtService);
            MOID[] rows = table.getRows();
            if (rows != null && rows.length > 0) {
                for (int i = 0; i < rows.length; i++) {
                    // Each row has its own catch, so one unreadable row is logged and the loop
                    // moves on to the next.
                    try {
                        AxxEnum swType = (AxxEnum)mgtUtil.getAttribute(rows[i], swTypeAtt);
                        if (swType.value() == seekType) {
                            Map atts = mgtUtil.getAttributes(rows[i]);
                            AxxEnum admBank = (AxxEnum)atts.get("Adminbank");
                            AxxEnum opBank = (AxxEnum)atts.get(opBankAtt);
                            // activeBank is stored even when it equals BANK_NA; such a row adds no
                            // banks and the loop continues.
                            activeBank = opBank.value();
                            int adminBank = admBank.value();
                            if (activeBank != BANK_NA) {
                                // The matching row is kept in the inherited switchMoid field.
                                switchMoid = rows[i];

                                // Retrive bank 1 info
                                String seekItemNr = "";
                                // Bank 1 entry gets status 1 and the row Name with its product
                                // number when it is the operating bank, status 9 with a next-reset
                                // label when it is only the admin bank, and status 0 otherwise.
                                SoftwareEntry sm = new SoftwareEntry();
                                sm.setType(1);
                                // A missing version attribute becomes an empty string instead of
                                // throwing.
                                sm.setVersion(atts.get(b1IcsAtt) == null ? "" : atts.get(b1IcsAtt).toString());
                                if (activeBank == 1) {
                                    sm.setStatus(1);
                                    // A missing product number for the operating bank throws here;
                                    // the row catch then skips the rest of this row.
                                    seekItemNr = atts.get(b1ProdNrAtt).toString();
                                    sm.setName(atts.get(nameAtt).toString().trim() + " (" + seekItemNr + ")");
                                } else if (adminBank == 1) {
                                    sm.setStatus(9);
                                    sm.setName("(" + atts.get(b1ProdNrAtt) + ") - Operational on next reset");
                                } else {
                                    sm.setStatus(0);
                                    sm.setName("(" + atts.get(b1ProdNrAtt) + ")");
                                }
                                sm.setLocation("On equipment");
                                banks.add(sm);

                                // Retrive bank 2 info
                                sm = new SoftwareEntry();
                                sm.setType(2);
                                sm.setVersion(atts.get(b2IcsAtt) == null ? "" : atts.get(b2IcsAtt).toString());
                                if (activeBank == 2) {
                                    sm.setStatus(1);
                                    seekItemNr = atts.get(b2ProdNrAtt).toString();
                                    sm.setName(atts.get(nameAtt).toString().trim() + " (" + seekItemNr + ")");
                                } else if (adminBank == 2) {
                                    sm.setStatus(9);
                                    sm.setName("(" + atts.get(b2ProdNrAtt) + ") - Operational on next reset");
                                } else {
                                    sm.setStatus(0);
                                    sm.setName("(" + atts.get(b2ProdNrAtt) + ")");
                                }
                                sm.setLocation("On equipment");
                                banks.add(sm);

                                // Strip the last two characters of the operational product number
                                if (seekItemNr.length() >= 2) {
                                    seekItemNr = seekItemNr.substring(0, seekItemNr.length() - 2);
                                }
                                partNumber = seekItemNr;
                                // Stops at the first usable row, so later software rows are
                                // ignored.
                                return;
                            }
                        }
                    } catch (Exception e1) {
                        log.warn("Unable to find necessary information", e1);
                    }
                }
            } else {
                // Covers both a null and an empty row array.
                log.warn("Software Inventory is empty for " + AXX10_TYPE + " on ip:" + ne.getResourceId());
            }
        } catch (Exception e) {
            // Catches failures along the MOID chain, such as a missing PhysicalInventory or
            // Software reference.
            log.error("Unable to find necessary information", e);
        }
    }

    /* ***********************************************************
     * Implementation of ISoftwareDestination
     ************************************************************/

    /**
     * Download to AXX10 via the file transfer server, or switch bank.
     */
    @Override
    public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) {

        // currentStatus moves from 1 to 3 after a completed bank switch, or to 2 in the error
        // block.
        currentFilesTransferred = 0;
        currentStatus = 1;

        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        Exception ex = null;
        String error = null;
        downloadStatus = status;

        // Bank entries are handled by writing a switch map only; every other entry goes through
        // the file download path.
        if (entry.isBank()) {
            // Switch bank
            try {
                HashMap switchBankData = new HashMap();
                switchBankData.put("Destination", new AxxEnum(slotNumber));
                switchBankData.put("PortNumber", new Integer(portNumber));
                // FileType is the destination type plus one, e.g. type 0 is sent as 1.
                switchBankData.put("FileType", new AxxEnum(type + 1));
                // No file is transferred for a bank switch, so the file name is empty.
                switchBankData.put("SwdlFileName", "");
                switchBankData.put("SwitchBank", new AxxEnum(1));

                restartText = "";
                // RestartStatus is 1 with no reset time, 2 when resetTime equals
                // SWDownload.immediateDate in milliseconds, and 3 otherwise, with RestartDate
                // added.
                int r = 1;
                if (resetTime != null) {
                    if (resetTime.getTime() == SWDownload.immediateDate.getTime()) {
                        r = 2;
                        restartText = "Restart completed! Equipment might be offline for some time. Refresh to see status.";
                    } else {
                        r = 3;
                        switchBankData.put("RestartDate", resetTime);
                        restartText = "Restart scheduled to: " + dateFormat.format(resetTime);
                    }
                }
                switchBankData.put("RestartStatus", new AxxEnum(r));
                status.setStatusText(module, "Switching bank...");
                // The entry shows status 6 while switching, 5 while restarting and 7 when done,
                // and refreshStatus publishes each change.
                entry.setStatus(6);
                status.refreshStatus(entry, module.getDownloadModuleId());

                /*
                 * Switch bank
                 */
                bsUtil.setAttributes(getSWMoid(), switchBankData);

                // A fixed 5-second wait follows the attribute write, with 10 more seconds for an
                // immediate restart; the calling thread is blocked throughout.
                Thread.sleep(5000);

                /*
                 * If reset - sleep some more
                 */
                if (r == 2) {
                    status.setStatusText(module, "Restarting " + AXX10_TYPE + "...");
                    entry.setStatus(5);
                    status.refreshStatus(entry, module.getDownloadModuleId());
                    Thread.sleep(10000);
                }
                status.setStatusText(module, "Switch bank completed! " + restartText);
                currentStatus = 3;
                entry.setStatus(7);
                status.refreshStatus(entry, module.getDownloadModuleId());
            } catch (Exception e) {
                error = "Switch bank failed";
                ex = e;
            }

        } else {

            // Download software to bank

            entry.setStatus(17);
            // Status 17 with this text is set before any transfer work is attempted.
            entry.setAdditionalStatusInfo("Initiating download...");
            String filename = entry.getLocation();
            // Only file and zip entries can be downloaded; any other kind falls through to the
            // unsupported-type error.
            if (entry.isFile() || entry.isZip()) {

                // The device is given the actual location as SwdlFileName, while registerDownload
                // below receives getLocation.
                filename = entry.getActualLocation();

                try {
                    HashMap downloadData = new HashMap();
                    AxxEnum fileType = new AxxEnum(type + 1);
                    downloadData.put("FileType", fileType);
                    downloadData.put("Destination", new AxxEnum(slotNumber));
                    downloadData.put("PortNumber", new Integer(portNumber));
                    // getTFTPConnectionAddress derives the address the device fetches from, using
                    // the transfer server's IP and the network element id.
                    String fromIp = getTFTPConnectionAddress(fts.serverIP(), ne.getResourceId().getId());
                    downloadData.put("FromIPaddress", new IPAddress(fromIp));
                    downloadData.put("SwdlFileName", filename);

                    restartText = "";
                    int r = 1;
                    if (resetTime != null) {
                        if (resetTime.getTime() == SWDownload.immediateDate.getTime()) {
                            r = 2;
                            restartText = "Restart initiated! Equipment may be offline for some time.";
                        } else {
                            r = 3;
                            downloadData.put("RestartDate", resetTime);
                            restartText = "Restart scheduled to: " + dateFormat.format(resetTime);
                        }
                    }
                    downloadData.put("RestartStatus", new AxxEnum(r));
                    // SwitchBank is sent as 1 when switchBank is true and 2 otherwise.
                    AxxEnum switchB = new AxxEnum(switchBank ? 1 : 2);
                    downloadData.put("SwitchBank", switchB);
                    // The file is registered with the transfer service before the device is told
                    // to fetch it.
                    fts.registerDownload(ne.getResourceId().toString(), DownloadModuleId.typeStrings[type], entry.getLocation());

                    bsUtil.setAttributes(getSWMoid(), downloadData);

                    // The entry gets immediate feedback and is then added for periodic polling;
                    // the bank-switch path never registers polling.
                    pollingThread.directFeedback(module.getDownloadModuleId(), entry);
                    pollingThread.addPolling(entry, module.getDownloadModuleId());
                } catch (AxxException e) {
                    ex = e;
                    // For AxxException, the message text is taken from the exception's message
                    // object.
                    error = e.getMsg().getMsg();
                } catch (Exception e) {
                    ex = e;
                    error = "Software download failed!";
                }
            } else {
                error = "Download for this type not supported!";
            }
        }
        // Shared failure handling sets entry status 2, progress -3 and the error text, sends
        // direct feedback, logs the error and sets currentStatus to 2.
        if (error != null) {
            entry.setStatus(2);
            entry.setProgress(-3);
            entry.setAdditionalStatusInfo(error);
            pollingThread.directFeedback(module.getDownloadModuleId(), entry);
            if (ex != null) {
                log.error(error, ex);
            } else {
                log.error(error);
            }
            currentStatus = 2;
        }
    }

    /**
     * Restart a specific device
     */
    @Override
    public boolean restart(Date restartTime) {
        // The restartTime argument is not read; the request always carries Restart 1,
        // RestartStatus 2 and SwitchSwBank 2.
        BSUtil mgtUtil = BSUtil.getInstance();
        try {
            if (axx10DeviceMoid == null) {
                // The device MOID exists only after initBankInfo, so it is built on first use.
                initBankInfo();
            }
            AttRef ref = (AttRef)mgtUtil.getAttribute(axx10DeviceMoid, "Restart");
            MOID restartMoid = ref.getMoid();
            HashMap restartData = new HashMap();
            restartData.put("Restart", new AxxEnum(1, "dummy"));
            restartData.put("RestartStatus", new AxxEnum(2, "dummy"));
            restartData.put("SwitchSwBank", new AxxEnum(2, "dummy"));
            mgtUtil.setAttributes(restartMoid, restartData);
        } catch (Exception e) {
            log.error("Restart failed!", e);
        }
        // Returns false whether or not the attribute write succeeded.
        return false;
    }

}
