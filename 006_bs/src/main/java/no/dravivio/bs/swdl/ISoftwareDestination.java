package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;

import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

/**
 * Where the software of one download module goes: the device, a card, the configuration store of
 * a network element. It lists what the element holds and runs the transfers.
 */
public interface ISoftwareDestination {

    void setNE(MOID ne);

    void setModule(DownloadModule module);

    void setNeModule(NEModule neModule);

    void setConfig(Env config);

    Env getConfig(Env config);

    /**
     * @return the part number the software of the library must fit
     */
    String getPartNumber();

    /**
     * @param refresh true to read the element again
     * @return the software on the element (SoftwareEntry)
     */
    ArrayList getSoftware(boolean refresh);

    /**
     * Fills in the defaults of a download before it is started.
     */
    void initDownload(DownloadDataSet dataset);

    void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status);

    void startDownload(DownloadDataSet dataset, IDownloadStatus status);

    void cancelDownload(DownloadDataSet dataSet);

    void startUpload(SoftwareEntry entry, IDownloadStatus status);

    void startUpload(DownloadDataSet ds, IDownloadStatus status);

    /**
     * @return the progress of the running operation, in percent (negative: none or failed)
     */
    int getProgress(SoftwareEntry entry);

    /**
     * @param resetTime when, SWDownload.immediateDate for now
     * @return true if the restart was started
     */
    boolean restart(Date resetTime);

    /**
     * Runs another operation of the destination, named in the data set.
     *
     * @return true if it was run
     */
    boolean invoke(DownloadDataSet dataset);

    /**
     * @return the state of the destination's operation (0 idle)
     */
    int getStatus();
}
