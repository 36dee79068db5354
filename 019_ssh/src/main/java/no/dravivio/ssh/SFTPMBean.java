package no.dravivio.ssh;

import java.io.IOException;
import java.util.Map;

import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxStringEnum;

/**
 * Management interface of the SSH/SFTP file transfer service: registrations of transfers for the
 * network elements, the state of the daemon and its settings (kept in FileTransfer.xml).
 */
public interface SFTPMBean extends FileTransferService {

    /**
     * @return user name ("user-name"), password, keys ("host-key", "private-key") and root the
     *         element fetches the file with, by key
     */
    Map<String, ?> registerDownload(String ip, String entryType, String fileName);

    /**
     * @return user name ("user-name"), password, keys ("host-key", "private-key") and root the
     *         element sends the file with, by key
     */
    Map<String, ?> registerUpload(String ip, String entryType);

    void unRegisterDownload(String ip);

    void unRegisterUpload(String ip);

    String serverIP();

    String accessibleServerIP(String managementInterface);

    String retrieveFilesForEquipment(String entryType, String partNumber, String eqType);

    boolean isImplementationRunning();

    void startImplementation() throws IOException;

    /** Stops the daemon; the next start builds it again from the settings. */
    void terminateImplementation();

    String getImplementationInfo();

    Boolean getIsEmbeddedImplementation();

    String getEmbeddedSourceHostkey();

    void setEmbeddedSourceHostkey(String keyPath);

    Boolean getExternal();

    void setExternal(Boolean isExternal);

    String getExternalHost();

    void setExternalHost(String hostname);

    String getExternalPassword();

    void setExternalPassword(String password);

    Integer getExternalPort();

    void setExternalPort(Integer port);

    String getExternalSoftwareRoot();

    void setExternalSoftwareRoot(String remotePath);

    String getExternalUser();

    void setExternalUser(String user);

    String getKeyLocation();

    void setKeyLocation(String location);

    AxxStringEnum getListenInterfaces();

    void setListenInterfaces(AxxStringEnum interfaceList);

    Integer getListenInterfacePort();

    void setListenInterfacePort(Integer pn);
}
