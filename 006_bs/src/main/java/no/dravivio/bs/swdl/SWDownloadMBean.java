package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.MOID;

/**
 * Management interface of the software download service: the download modules of a network
 * element, the software on it and in the library, and the downloads, uploads and restarts.
 */
public interface SWDownloadMBean {

    /**
     * @return the download modules of the element (DownloadModuleId), null if it has none
     */
    List getDownloadModuleIds(MOID neMoid);

    /**
     * @return bit mask of the operations the element's modules support
     */
    int getDownloadFeatures(MOID neMoid);

    /**
     * @return the status of the element as a whole
     */
    SoftwareEntry getNeStatusInfo(MOID neMoid);

    /**
     * @param swType 0 to read the element again, else to read the library again
     * @return the software on the element and in the library for the module (SoftwareEntry)
     */
    List getSoftwareEntries(DownloadModuleId id, int swType);

    boolean startDownload(DownloadModuleId id, SoftwareEntry entry, Date resetTime, boolean switchBank);

    /**
     * @return the data set of a download, with the destination's defaults, to be completed and
     *         given to startDownload(DownloadDataSet)
     */
    DownloadDataSet initDownload(DownloadModuleId id, SoftwareEntry entry);

    boolean startDownload(DownloadDataSet dataset);

    boolean cancelDownload(DownloadModuleId id, SoftwareEntry entry);

    boolean startUpload(DownloadModuleId id, SoftwareEntry entry);

    boolean startUpload(DownloadModuleId id, SoftwareEntry entry, DownloadDataSet ds);

    /**
     * Runs another operation of a module's destination, named in the data set.
     */
    boolean invoke(DownloadDataSet dataset);

    boolean restart(DownloadModuleId moduleId);

    /**
     * @param status receives the status of the operations on the element
     */
    void addStatusListener(MOID neMoid, IStatusFeedback status);

    void removeStatusListener(IStatusFeedback status);

    /**
     * @return the licensed features of the element (LicensedFeature)
     */
    ArrayList getLicensedFeatures(MOID neMoid);

    /**
     * @return 1 for TFTP, 2 for SFTP
     */
    int getFileTransferServiceType(MOID neMoid);

    /**
     * @return the file transfer service the element uses
     */
    MOID getFileTransferService(MOID neMoid);

    /**
     * @return the time on the element
     */
    Date getNeTime(MOID neMoid);
}
