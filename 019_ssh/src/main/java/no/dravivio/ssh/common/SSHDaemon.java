package no.dravivio.ssh.common;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * An SSH daemon that network elements fetch files from and send files to over SFTP. A transfer
 * is registered, by the address it is registered for, before the element is told to start it;
 * the registration gives the element its own user and keys.
 */
public interface SSHDaemon {

    /**
     * @return the address the daemon listens at (a local address when it listens at all)
     */
    String getServerIP();

    /**
     * @param managementInterface a local address, or an interface description such as
     *            "eth0/127.0.0.1/255.0.0.0"
     * @return "address:port" at which an element reached through that interface finds the daemon
     */
    String getServerIP(String managementInterface);

    /**
     * @return true while the daemon accepts connections
     */
    boolean isRunning();

    /**
     * Starts the daemon.
     *
     * @throws IOException if it cannot listen
     */
    void start() throws IOException;

    /**
     * Stops the daemon and drops all registrations.
     */
    void terminate();

    /**
     * @param ip the address the download is registered for
     * @param fileName the file, relative to the software root
     * @return "user-name", "password", "host-key", "private-key", "root" and "file" (the file to
     *         fetch) of the download
     * @throws IOException if no key could be made
     */
    Map<String, ?> registerDownload(String ip, String fileName) throws IOException;

    /**
     * @param ip the address the upload is registered for
     * @param entryType the kind of file expected
     * @return "user-name", "password", "host-key", "private-key" and "root" of the upload
     * @throws IOException if no key could be made
     */
    Map<String, ?> registerUpload(String ip, String entryType) throws IOException;

    /**
     * @param ip the address the download was registered for
     */
    void unRegisterDownload(String ip);

    /**
     * @param ip the address the upload was registered for
     */
    void unRegisterUpload(String ip);

    /**
     * @param entryType the kind of file (SW and FW files lie in the folder NR of the software
     *            root, CDB and LIC files in the root, others in the folder of their kind)
     * @return the files of that kind, relative to their folder (the name a download of that kind
     *         is registered with): "&lt;file&gt;", or "&lt;zip&gt;|&lt;entry&gt;" for each entry
     *         of a zip file
     */
    Collection<String> getFileSummary(String entryType);
}
