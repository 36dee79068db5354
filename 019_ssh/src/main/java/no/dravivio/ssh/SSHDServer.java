package no.dravivio.ssh;

import java.io.IOException;
import java.util.Map;

import no.dravivio.common.Env;
import no.dravivio.mgt.packagehelper.TFTPHelper;
import no.dravivio.ssh.common.SSHDFactory;
import no.dravivio.ssh.common.SSHDaemon;

/**
 * Wrapper for a internal or external SSH dæmon. 
 *
 */
public class SSHDServer {
	
	/** the SSH daemon this object is running */
	private SSHDaemon theSSHDaemon = null;
	
	/**
	 * Construct a SSHD wrapper with a daemon as 
	 * described by the information in <code>config</code>. 
	 * The SSHD wrapper is hooked to the dæmon.
	 * @param config configuration describing a SSHDaemon
	 */
	public SSHDServer(Env config) {
		// Most methods here treat a null daemon as unavailable and return null or false.
		this.theSSHDaemon = SSHDFactory.createSSHDDaemon(config);
	}

	/**
	 * Returns the IP of the host running this SSH server 
	 * @return IP of the host running this SSH server
	 */
	public String serverIP() {
		String rc = null;
		if (null != this.theSSHDaemon) {
			rc = this.theSSHDaemon.getServerIP();
		}
		return rc;
	}

	/**
	 * Parses the provided management interface(s) string and 
	 * matches its local-network address with an accessible 
	 * local address of this JVM 
	 * @param managementInterface string representation of e.g. "eth0/127.0.0.1/255.0.0.0", "eth0/192.168.1.10/255.255.255.0", "lo/127.0.0.1/255.0.0.0/127.0.0.1"
	 * @return IP address as String
	 */
	public String accessibleServerIP(String managementInterface) {
		String rc = null;
		if (null != this.theSSHDaemon) {
			rc = this.theSSHDaemon.getServerIP(managementInterface);
		}
		return rc;
	}

	/**
	 * Register for the download of a file
	 *  @param ip IP of the client requesting access
	 *  @param entryType Entry type for the file path, e.g. NR, LIC, etc
	 *  @param fn file name
	 *  @return info,
	 *  		such as username, password, and temporary software root
	 *		
	 */
	public Map<String, ?> registerDownload(String ip, String entryType, String fn) {
		Map<String, ?> rc = null;
		if (null != this.theSSHDaemon) {
			try {
				// Registering starts a stopped daemon on demand. An IOException from starting or
				// registering is logged, and null is returned.
				if (!this.theSSHDaemon.isRunning()) {
					this.theSSHDaemon.start();
				} 
				String realName = "";  //$NON-NLS-1$
				
				// SW and FW files are served from NR/, CDB and LIC files from the root, and
				// anything else from a directory named after the entry type, e.g. ("FW", "a.bin")
				// gives "NR/a.bin", ("LIC", "k.lic") gives "k.lic", and ("XYZ", "f") gives
				// "XYZ/f".
				if ("SW".equals(entryType) || "FW".equals(entryType)) { //$NON-NLS-1$ //$NON-NLS-2$
					realName = "NR/";  //$NON-NLS-1$
				} else if ("CDB".equals(entryType)) { //$NON-NLS-1$
					realName = ""; //$NON-NLS-1$
				} else if ("LIC".equals(entryType)) { //$NON-NLS-1$
					realName = "";  //$NON-NLS-1$
				} else {
					realName = entryType + '/';
				}
				// A separator is added only to a non-empty prefix that lacks one, so root-level
				// names never get a leading slash.
				realName += (!realName.endsWith("/") && (0 != realName.length())) ? "/" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				realName += fn; 

				rc = this.theSSHDaemon.registerDownload(ip, realName);
			} catch (IOException e) {
				SFTP.log.warn("Failed to register download for ip="+ip+", entryType="+entryType+",fn="+fn, e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return rc;
	}

	/**
	 * Register for the upload of a file
	 *  @param ip IP of the client requesting access
	 *  @param entryType Entry type for the file path, e.g. NR, LIC, etc
	 *  @return info,
	 *  		such as username, password, and temporary software root
	 *		
	 */
	public Map<String, ?> registerUpload(String ip, String entryType) {
		Map<String, ?> rc = null;
		if (null != this.theSSHDaemon) {
			try {
				if (!this.theSSHDaemon.isRunning()) {
					this.theSSHDaemon.start();
				} 
				// Here the entry type is passed through unmapped, unlike the path mapping used for
				// downloads.
				rc = this.theSSHDaemon.registerUpload(ip, entryType);
			} catch (IOException e) {
				SFTP.log.warn("Failed to register upload for ip="+ip+",entryType="+entryType, e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return rc;
	}

	/**
	 * Retrieve files for equipment
	 * @param entryType Type of delivery, NR, FW, etc
	 * @param partNumber part/product number.
	 * @param eqType QECID
	 * @return the directory "path" to the files to be sent to the product and a suggested prefix to the output
	 */
	public String retrieveFilesForEquipment(String entryType, String partNumber, String eqType) {
		String rc = null;
		if (null != this.theSSHDaemon) {
			try {
				if (!this.theSSHDaemon.isRunning()) {
					this.theSSHDaemon.start();
				} 
				// The daemon must be running before its file summary is read.
				rc = TFTPHelper.retrieveFilesForEquipment(SFTP.log, 
																				this.theSSHDaemon.getFileSummary(entryType), 
																				partNumber, 
																				eqType);
			} catch (IOException e) {
				SFTP.log.warn("Failed to start SSHDaemon in order to retrieve files for equipment.", e);  //$NON-NLS-1$
			}
		}
		return rc;
	}

	/**
	 * Unregister for the download of a file as identified by <code>ip</code>.
	 * @param ip the originating IP of the downloader
	 */
	public void unRegisterDownload(String ip) {
		// Unregistering never starts the daemon, so when it is stopped this does nothing.
		if ((null != this.theSSHDaemon) && this.theSSHDaemon.isRunning()) {
			this.theSSHDaemon.unRegisterDownload(ip);
		}
	}


	/**
	 * Unregister for the upload of a file as identified by <code>ip</code>.
	 * @param ip the originating IP of the uploader
	 */
	public void unRegisterUpload(String ip) {
		if ((null != this.theSSHDaemon) && this.theSSHDaemon.isRunning()) {
			this.theSSHDaemon.unRegisterUpload(ip);
		}
	}

	/**
	 * @see no.dravivio.ssh.SFTPMBean#isImplementationRunning()
	 */
	public boolean isImplementationRunning() {
		return (null != this.theSSHDaemon) ? this.theSSHDaemon.isRunning() : false;
	}

	/**
	 * @see no.dravivio.ssh.SFTPMBean#startImplementation()
	 */
	public void startImplementation() throws IOException {
		this.theSSHDaemon.start();
	}
	
	/**
	 * @see no.dravivio.ssh.SFTPMBean#terminateImplementation()
	 */
	public void terminateImplementation() {
		this.theSSHDaemon.terminate();		
	}

	/**
	 * @see no.dravivio.ssh.SFTPMBean#getImplementationInfo()
	 */
	public String getImplementationInfo() {
		return this.theSSHDaemon.toString();
	}

	/**
	 * @see no.dravivio.ssh.SFTPMBean#getIsEmbeddedImplementation()
	 */
	public Boolean getIsEmbeddedImplementation() {
		if (this.theSSHDaemon == null) throw new RuntimeException ("daemon not assigned!");  //$NON-NLS-1$
		// Embedded means the daemon's class name is exactly this one, so a subclass would report
		// false.
		return new Boolean("no.dravivio.ssh.common.EmbeddedSSHD".equals(this.theSSHDaemon.getClass().getName())); //$NON-NLS-1$
	}
}
