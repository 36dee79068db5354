package no.dravivio.tftp.axxtftp;

import java.io.IOException;
import java.util.Map;

import no.dravivio.common.swdl.FileTransferService;

/**
 * Management interface of the embedded TFTP file transfer service: registrations and progress of
 * the transfers of the network elements, and the settings (kept in FileTransfer.xml).
 */
public interface AXXTFTPMBean extends FileTransferService {

    Map registerDownload(String ip, String entryType, String fileName);

    Map registerUpload(String ip, String filename);

    void unRegisterDownload(String ip);

    void unRegisterUpload(String ip);

    /** @return progress of the element's upload: -1 none, 0 to 100, -3 failed */
    int retrieveUploadProgress(String ip);

    /** @return progress of the element's download: -1 none, 0 to 100, -3 failed */
    int retrieveDownloadProgress(String ip);

    /** Forgets the progress of the element's transfers. */
    void clearDownloadProgress(String ip);

    String retrieveFilesForEquipment(String entryType, String partNumber, String eqType);

    /** @param onlyReg true to refuse the requests of elements without a registration */
    void acceptOnlyRegistered(boolean onlyReg);

    String serverIP();

    String accessibleServerIP(String managementInterface);

    boolean isImplementationRunning();

    void startImplementation() throws IOException;

    void terminateImplementation();

    String getImplementationInfo();

    Boolean getIsEmbeddedImplementation();

    Boolean getEnabled();

    void setEnabled(Boolean enableTftp);

    /** @return seconds a reply is waited for */
    Integer getTimeout();

    void setTimeout(Integer timeout);

    Integer getRetries();

    void setRetries(Integer retries);

    /** @return the address the server listens at */
    String getHost();

    void setHost(String host);

    /** @return the folder served */
    String getRoot();

    void setRoot(String root);
}
