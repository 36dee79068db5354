package no.dravivio.common.swdl;

import java.io.IOException;
import java.util.Map;

/**
 * A file transfer server (TFTP, SFTP) that network elements fetch software from and send files
 * to. A transfer is registered for the address of the element before the element is told to
 * start it.
 */
public interface FileTransferService {

    /**
     * Lets an element fetch a file.
     *
     * @param ip address of the element
     * @param entryType kind of file (e.g. "NR", "CDB")
     * @param fileName the file, relative to the software root
     * @return what the element needs to fetch it (e.g. user and password), by key
     */
    Map registerDownload(String ip, String entryType, String fileName);

    /**
     * Withdraws the download registered for an element.
     *
     * @param ip address of the element
     */
    void unRegisterDownload(String ip);

    /**
     * Lets an element send a file.
     *
     * @param ip address of the element
     * @param fileName the file (or kind of file) expected
     * @return what the element needs to send it, by key
     */
    Map registerUpload(String ip, String fileName);

    /**
     * @return the address of the server
     */
    String serverIP();

    /**
     * @param managementInterface the local interface the element is reached through
     * @return the address (and port) the element reaches the server at
     */
    String accessibleServerIP(String managementInterface);

    /**
     * @param entryType kind of file
     * @param partNumber part number of the element
     * @param eqType equipment type of the element
     * @return the files available for the element, as XML
     */
    String retrieveFilesForEquipment(String entryType, String partNumber, String eqType);

    /**
     * @return true if the server is running
     */
    boolean isImplementationRunning();

    /**
     * Starts the server.
     *
     * @throws IOException if it cannot be started
     */
    void startImplementation() throws IOException;

    /**
     * @return a description of the server in use
     */
    String getImplementationInfo();

    /**
     * @return true if the server runs inside this application
     */
    Boolean getIsEmbeddedImplementation();
}
