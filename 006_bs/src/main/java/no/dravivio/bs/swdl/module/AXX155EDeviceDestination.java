/*
 * Lists what an AXX155E network element holds and acts on it through the management server, in one
 * of two modes chosen by the constructor's type. With type 3 it reads the device's feature table
 * as licence entries and writes a licence key to the features object. With any other type it reads
 * the software inventory rows whose product number starts with the configured part number, and
 * starts a TFTP download by writing the device's SwDownload attributes. getSoftware must run
 * before startDownload, because it sets deviceMoid and featuresMoid, which the download and
 * licence paths then use. Progress is then read through getProgress, which restarts the NE once
 * the transfer and a timed flash phase both reach 100.
 */
package no.dravivio.bs.swdl.module;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.tftp.axxtftp.AXXTFTPMBean;

/**
 * This class handles downloading of software and license keys to an AXX155E device.
 *
 */
public class AXX155EDeviceDestination extends AbstractDestination {
    /**
     * AXXEDGE SW attributes
     */
    private static final String FROM_IP_ADDRESS = "FromIPaddress";
    /** the filename to download*/
    private static final String FILENAME = "SwdlFileName";
    /** trigger used*/
    private static final String TRIGGER = "Trigger";
    /** the name of the feature attribute */
    private static final String FEATURE_ATT = "FeatureKey";

    /**
     * Holds the software banks found
     */
    private ArrayList banks = new ArrayList();
    /** the type of this software destination.*/
    private int type;
    /** the MOID to the device attribute */
    private MOID deviceMoid;
    /**
     * MOID of the device's SwDownload object, looked up again from deviceMoid on every software
     * download before the download attributes are written to it.
     */
    private MOID swDownloadMoid;
    /**
     * Set only by initLicenseInfo, so it stays null until getSoftware has run with type 3; the
     * licence path of startDownload writes the key here.
     */
    private MOID featuresMoid;
    /** the software product number prefix looked up in the inventory.*/
    private String seekItemNr;
    /** holds the initiated software during download */
    protected ArrayList software;
    /** holds information about the download status */
    protected IDownloadStatus downloadStatus;

    /**
     * Constructor for this destination,
     *
     * @param itemNr not used.
     * @param type the type of this destination.
     */
    public AXX155EDeviceDestination(String itemNr, int type) {
        // itemNr is ignored and the part number comes from setConfig instead. A type of 3 selects
        // the licence handling in initBankInfo and startDownload. Any other value is treated as
        // software, and the type also indexes DownloadModuleId.typeStrings when a transfer is
        // registered.
        this.type = type;
    }

    /**
     * Collects license information from the actual NE and adds it to the
     * License structure available through the getSoftware method;
     */
    private void initLicenseInfo() {
        try {
            banks = new ArrayList();
            String featureAtt = "Feature";
            String featureReleaseAtt = "FeatureRelease";
            String featuresAtt = "Features";
            String featureTableAtt = "FeatureTable";
            BSUtil mgtUtil = BSUtil.getInstance();
            ManagementServer mgtService = mgtUtil.getMgtService();

            // The MOID with a null class and the name "device" serves as a query pattern; the
            // first match replaces it, so later calls use the real device MOID.
            deviceMoid = new MOID(null, "device", ne.getResourceId());
            MOIDList list = mgtUtil.getMgtService().queryMBeans(deviceMoid);
            if (list != null && list.size() > 0) {
                deviceMoid = list.getMOID(0);
                // The device's Features attribute refers to the features object. Its MOID is kept
                // for licence writes, and its FeatureTable attribute leads to the table rows.
                AttRef features = (AttRef) mgtUtil.getAttribute(deviceMoid, featuresAtt);
                featuresMoid = features.getMoid();
                AttRef fTable = (AttRef) mgtUtil.getAttribute(features.getMoid(), featureTableAtt);
                AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(fTable.getMoid(), mgtService);
                MOID[] rows = table.getRows();

                if (rows != null && rows.length > 0) {
                    for (int i = 0; i < rows.length; i++) {
                        Map atts = mgtUtil.getAttributes(rows[i]);
                        AxxEnum fenum = (AxxEnum) atts.get(featureAtt);
                        // Rows labelled "bridge" are skipped, so they are never offered as
                        // licences.
                        if (!"bridge".equals(fenum.getLabel())) {
                            SoftwareEntry sm = new SoftwareEntry();
                            // Licence entries get type 9 and cannot be edited, unlike the type 0
                            // inventory entries.
                            sm.setType(9);
                            sm.setEditable(false);
                            sm.setLocation("On equipment");
                            sm.setName(fenum.getLabel());

                            String r = atts.get(featureReleaseAtt).toString();
                            sm.setVersion(r);
                            // A release of "0" gives status 0 and any other release gives status
                            // 1; for example, release "2" is listed with status 1.
                            if ("0".equals(r)) {
                                sm.setStatus(0);
                            } else {
                                sm.setStatus(1);
                            }
                            banks.add(sm);
                        }
                    }
                }

            } else {
                log.error("Unable to find device object!");
            }


        } catch (Exception e) {
            // Any failure, such as a missing attribute, ends the scan; banks keeps the rows added
            // before the failure.
            log.error("Unable to find license information", e);
        }
    }

    /**
     * This method collects information about bank structure of the device.
     */
    private void initBankInfo() {
        // A fresh list is created so that a refresh replaces the earlier entries instead of adding
        // to them.
        banks = new ArrayList();
        try {
            if (type == 3) {
                initLicenseInfo();
            } else {

                BSUtil mgtUtil = BSUtil.getInstance();
                ManagementServer mgtService = mgtUtil.getMgtService();
                String invAtt = "Inventory";
                String nameAtt = "Name";
                String swIcsAtt = "SwIcs";
                String swProdNrAtt = "SwProductNumber";

                deviceMoid = new MOID(null, "device", ne.getResourceId());
                MOIDList list = mgtUtil.getMgtService().queryMBeans(deviceMoid);
                if (list != null && list.size() > 0) {
                    deviceMoid = list.getMOID(0);
                    AttRef inv = (AttRef) mgtUtil.getAttribute(deviceMoid, invAtt);
                    MOID invMoid = inv.getMoid();
                    AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(invMoid, mgtService);
                    // If setConfig supplied no part number, seekName is null and startsWith throws
                    // for every row. Each row is then logged by the inner catch, and banks stays
                    // empty.
                    String seekName = seekItemNr;
                    MOID[] rows = table.getRows();
                    if (rows != null && rows.length > 0) {
                        for (int i = 0; i < rows.length; i++) {
                            // The try is per row, so one unreadable row is logged and skipped
                            // while the remaining rows are still listed.
                            try {
                                String prodNr = mgtUtil.getAttribute(rows[i], swProdNrAtt).toString();
                                // This is a prefix match, so every product number that begins with
                                // the configured part number is listed, and several rows may
                                // match.
                                if (prodNr.startsWith(seekName)) {
                                    Map atts = mgtUtil.getAttributes(rows[i]);
                                    SoftwareEntry sm = new SoftwareEntry();
                                    sm.setType(0);
                                    sm.setVersion(atts.get(swIcsAtt).toString());
                                    sm.setStatus(1);
                                    // The shown name is the inventory name followed by the product
                                    // number in parentheses.
                                    sm.setName(atts.get(nameAtt) + " (" + prodNr + ")");
                                    sm.setLocation("On equipment");
                                    banks.add(sm);
                                }
                            } catch (Exception e) {
                                log.warn("Unable to find necessary information", e);
                            }
                        }
                    } else {
                        log.warn("Software Inventory is empty for NE on ip:" + ne.getResourceId());
                    }
                } else {
                    log.warn("Unable to find device object for " + ne);
                }
            }
        } catch (Exception e) {
            log.error("Unable to find necessary information", e);
        }
    }

    /**
     * {@inheritDoc}
     * This method collects the software or licenses found on the equipment.
     */
    public ArrayList getSoftware(boolean refresh) {
        // The cached list is returned unless a refresh is requested or nothing has been read yet.
        if (refresh || software == null) {
            currentStatus = 0;
            if (downloadStatus != null) {
                // Passing a null entry to the stored status object resets the display from any
                // previous download before the list is reread.
                downloadStatus.refreshStatus(null, module.getDownloadModuleId());
            }
            initBankInfo();
            // software and banks point to the same list, so the cache and the returned value stay
            // identical until the next refresh.
            software = banks;

        }
        return banks;
    }

    public void initDownload(DownloadDataSet dataset) {
        //not needed
    }

    public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {
        // Delegates with an epoch reset time and no bank switch; the four-argument method reads
        // neither of these two arguments.
        startDownload((SoftwareEntry) dataset.get("SoftwareEntry"), new Date(0), false, status);

    }

    public void cancelDownload(DownloadDataSet dataSet) {
    //not needed
    }

    /**
     * {@inheritDoc}
     */
    public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) {
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        currentStatus = 1;
        BSUtil mgtUtil = BSUtil.getInstance();
        Exception ex = null;
        String error = null;
        // The status object is kept so that a later getSoftware refresh can reset it.
        downloadStatus = status;

        // Bank entries are not downloaded. The NE is restarted with SwitchBank set, and the status
        // is stepped through revert, restart and done, with three-second pauses that only space
        // the messages.
        if (entry.isBank()) {//only restart for banks.
            if (restartNe(true)) {
                try {
                    status.setStatusText(module, "Reverting software...");
                    entry.setStatus(6);
                    status.setStatusProgress(module, -2);
                    status.refreshStatus(entry, module.getDownloadModuleId());

                    Thread.sleep(3000);
                    status.setStatusText(module, "Restarting NE...");
                    entry.setStatus(5);
                    status.refreshStatus(entry, module.getDownloadModuleId());

                    Thread.sleep(3000);
                    status.setStatusText(module, "Restart initiated. Equipment may be offline for some time.");
                    status.setStatusProgress(module, 100);
                    entry.setStatus(7);
                    status.refreshStatus(entry, module.getDownloadModuleId());
                    currentStatus = 3;
                } catch (Exception e) {
                    ex = e;
                    error = "Unable to revert software.";
                }
            } else {
                error = "Unable to revert software.";
            }
        } else if (type == 3) {
            // The licence key comes from the "key" value in the entry's user data. A missing key
            // is reported as an error, and an exception sets the generic licence error.
            try {
                Env userData = (Env) entry.getUserData();
                String featureKey = userData.getString("key");
                if (featureKey != null) {
                    entry.setStatus(3);
                    status.setStatusProgress(module, -2);
                    status.refreshStatus(entry, module);
                    String text = "Setting license key '" + module.getName() + "'...";
                    status.setStatusText(module, text);

                    // This depends on featuresMoid from an earlier getSoftware call in licence
                    // mode.
                    mgtUtil.setAttribute(featuresMoid, FEATURE_ATT, featureKey);
                    Thread.sleep(3000);
                    status.setStatusText(module, "Licence installed! Verify if license feature has been enabled. A restart might be necessary.");
                    currentStatus = 3;
                    status.setStatusProgress(module, 100);
                    entry.setStatus(7);
                    status.refreshStatus(entry, module);
                } else {
                    error = "No key found!";
                }
            } catch (Exception e) {
                ex = e;
                error = "Unable to set license key";
            }

        } else {
            // Status 17 is pushed at once through directFeedback, so the user sees activity before
            // the slower attribute lookups and writes.
            entry.setStatus(17);
            entry.setAdditionalStatusInfo("Initiating software download...(start of transfer might take some time)");
            pollingThread.directFeedback(module, entry);
            String filename = entry.getActualLocation();

            // Only file or zip entries can be transferred; other entries end in the error block
            // with an unsupported-type message.
            if (entry.isFile() || entry.isZip()) {
                //download only for sw datasets.
                try {

                    FileTransferService fts = neModule.getFileTransferService();
                    String swDownloadAtt = "SwDownload";
                    AttRef swDownload = (AttRef) mgtUtil.getAttribute(deviceMoid, swDownloadAtt);
                    swDownloadMoid = swDownload.getMoid();
                    HashMap downloadData = new HashMap();

                    // The TFTP source address is chosen from the transfer service's server IP and
                    // the NE's id, and is then written as the FromIPaddress attribute.
                    String fromIp = getTFTPConnectionAddress(fts.serverIP(), ne.getResourceId().getId());

                    downloadData.put(FROM_IP_ADDRESS, new IPAddress(fromIp));
                    downloadData.put(FILENAME, filename);
                    AxxEnum trigger = new AxxEnum(1);
                    downloadData.put(TRIGGER, trigger);

                    // The transfer is registered under the NE resource id string, which
                    // calculateProgress later uses to read progress and getProgress uses to clear
                    // it. Registration comes before the attribute write that carries the trigger.
                    fts.registerDownload(ne.getResourceId().toString(), DownloadModuleId.typeStrings[type], entry.getLocation());
                    mgtUtil.setAttributes(swDownloadMoid, downloadData);
                    pollingThread.addPolling(entry, module.getDownloadModuleId());
                } catch (AxxException e) {
                    ex = e;
                    // For an AxxException, its own message text becomes the shown error instead of
                    // the generic one.
                    error = e.getMsg().getMsg();
                } catch (Exception e) {
                    ex = e;
                    error = "Software download failed!";
                }
            } else {
                error = "Download for this type not supported!";
            }
        }

        // Shared failure handling for all three paths: it sets status 2 and progress -3, pushes
        // the message directly, and logs the exception when one was caught.
        if (error != null) {
            currentStatus = 2;
            entry.setStatus(2);
            entry.setProgress(-3);
            entry.setAdditionalStatusInfo(error);
            pollingThread.directFeedback(module, entry);
            if (ex != null) {
                log.error(error, ex);
            } else {
                log.error(error);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getProgress(SoftwareEntry softwareEntry) {
        int progress = 0;
        progress = calculateProgress();
        // At 100 the NE is restarted without a bank switch, and the stored TFTP progress is
        // cleared so a later download starts from zero. A failed restart is still reported as a
        // successful download, with a request for a manual restart.
        if (progress >= 100) {
            String restartStatus = "Restart initiated. Equipment may be offline for some time.";
            if (!restartNe(false)) {
                restartStatus = "Restart failed! Manual restart needed!";
            }
            softwareEntry.setStatus(7);
            softwareEntry.setAdditionalStatusInfo("Download successful! " + restartStatus);

            currentStatus = 3;
            AXXTFTPMBean tftp = (AXXTFTPMBean) neModule.getFileTransferService();

            tftp.clearDownloadProgress(ne.getResourceId().toString());
        } else if (progress >= 50 && progress < 100) {
            softwareEntry.setStatus(4);
            softwareEntry.setAdditionalStatusInfo("Flashing software...");
            currentStatus = 1;
        } else if (progress < 0) {
            currentStatus = 2;
        } else {
            currentStatus = 1;
            softwareEntry.setStatus(3);
            softwareEntry.setAdditionalStatusInfo("Downloading software...");
        }


        if (currentStatus == 2) {
            softwareEntry.setStatus(2);
            softwareEntry.setAdditionalStatusInfo("Download failed!");
            // Failure is reported to callers as progress -3, the same value that startDownload
            // uses for errors.
            progress = -3;
        }
        softwareEntry.setProgress(progress);
        return progress;
    }

    /** If the flash phase has been entered on the device */
    private boolean flashInited = false;
    /** time in millis when flashing started */
    private long flashStart = 0;

    /**
     * A help method to calculate a more correct progress figure covering the
     * download itself.
     *
     * @return a more correct progress figure covering the total progress
     */
    private int calculateProgress() {
        AXXTFTPMBean tftp = (AXXTFTPMBean) neModule.getFileTransferService();
        int actualProgress = 0;
        int flashProgress = 0;

        //the first 50 percents is the tftp progress
        int tftpProgress = tftp.retrieveDownloadProgress(ne.getResourceId().toString());
        // Any TFTP value below 100 resets the flash timer, so a new transfer goes through the
        // whole flash phase again.
        if (tftpProgress < 100) {
            flashInited = false;
        }

        //if we have 100% download, we give 10 seconds for the actual flashing part
        if (tftpProgress == 100) {
            if (!flashInited) {
                flashInited = true;
                flashStart = System.currentTimeMillis();
            }
            // Adds 0.01 per elapsed millisecond, so the flash part reaches its cap of 100 after 10
            // seconds; for example, 4000 ms gives 40, and the total is (100 + 40) / 2 = 70.
            flashProgress = (int) ((System.currentTimeMillis() - flashStart) * 0.01);
            if (flashProgress > 100) {
                flashProgress = 100;
            }
        }
        // Each half weighs equally; for example, a TFTP value of 60 before flashing gives (60 + 0)
        // / 2 = 30.
        actualProgress = (tftpProgress + flashProgress) / 2;
        return actualProgress;
    }

    /**
     * This method restarts the actual device.
     *
     * @return true if successful
     */
    private boolean restartNe(boolean bankSwitch) {
        BSUtil bsUtil = BSUtil.getInstance();
        ManagementServer mgtService = BSUtil.getInstance().getMgtService();
        // The device is queried again here instead of using the field, so a restart also works
        // when getSoftware has not run.
        MOID deviceMoid = new MOID(null, "device", ne.getResourceId());
        MOIDList list = mgtService.queryMBeans(deviceMoid);

        if (list != null && list.size() > 0) {
            try {
                deviceMoid = list.getMOID(0);
                AttRef ref = (AttRef) bsUtil.getAttribute(deviceMoid, "Restart");
                MOID restartMoid = ref.getMoid();
                HashMap restartData = new HashMap();
                restartData.put("Restart", new AxxEnum(1));
                // True from the bank revert path and false after a completed download, which
                // restarts on the current bank.
                if (bankSwitch) {
                    restartData.put("SwitchBank", new AxxEnum(1));
                }

                bsUtil.setAttributes(restartMoid, restartData);
                return true;
            } catch (Exception e) {
                log.error("Restart failed!", e);
                return false;
            }
        }
        // false when no device object is found, as well as when the attribute write fails.
        return false;
    }

    public void startUpload(SoftwareEntry entry, IDownloadStatus status) {
        //does not support upload
    }

    public void startUpload(DownloadDataSet ds, IDownloadStatus status) {
        //does not support upload
    }

    public void setConfig(Env config) {
        // The prefix that initBankInfo matches inventory product numbers against; it is null when
        // the key is absent.
        seekItemNr = config.getString("SW.Device.partnumber", null);
    }

    public Env getConfig(Env config) {
        return null;//nothing to store here
    }

    /**
     * Scheduled restarts are not supported here and always report false; restarts happen only
     * through restartNe.
     */
    public boolean restart(Date restartTime) {
        return false;
    }
}
