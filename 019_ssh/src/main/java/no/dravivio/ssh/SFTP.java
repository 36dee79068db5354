package no.dravivio.ssh;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigFileName;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * MBean implementation for SSH/SFTP file transfer. 
 *
 * This MBean will configure and control the SSH/SFTP 
 * implementation. The SSH server is created on construction 
 * if the configuration enables it.
 */
public class SFTP extends DefaultDynamicMBean implements SFTPMBean {

	private static final long serialVersionUID = -2223939566526308392L;

	/**
	 * Logging facility
	 */
	public static transient Logger log = Logger.getLogger("ssh.SFTP"); //$NON-NLS-1$

	/** 
	 * the internal server implementation, SSHD server or external 
	 * SCP/SFTP agent 
	 */
	public transient SSHDServer theSSHDServer;

	/**
	 * Path to the bean config file 
	 */
	private String configFilename = "FileTransfer.xml"; //$NON-NLS-1$

	/**
	 * Path to the base SW library
	 */
	private String swLibraryRoot = Globals.getProductStorageDir().getPath();

	/**
	 * The configuration file 
	 */
	private transient Env config = null;

	/** prefix for the name of this configuration */
	private String prefix;

	/** config key enabling the SSH daemon */
	public static final String ENV_ENABLE_SSH = "sshdEnabled"; //$NON-NLS-1$

	/** local software library root */
	public static final String ENV_ROOT = "root"; //$NON-NLS-1$


	/**
	 * Construct a new SFTP bean with
	 *  <code>SFTPMBean</code>
	 *
	 * @throws EnvironmentException if it is not possible to read the configuration from the environment collaborator.
	 */
	public SFTP(MBeanInfo mi) throws EnvironmentException {		
		super(mi);

		// read the configuration
		String configFilePath = ConfigFileName.getConfigReadPath(this.configFilename);
		this.config = new Env(configFilePath, false);

		// Field initialisers run before this body, so a missing "root" entry leaves the product
		// storage directory path in place.
		this.swLibraryRoot = config.getString(ENV_ROOT, this.swLibraryRoot);

		// The daemon is enabled unless the configuration explicitly says otherwise.
		boolean enableSshd = config.getBoolean(ENV_ENABLE_SSH, true);
		if (enableSshd) {
			// If the SSHD classes are absent, theSSHDServer stays null. The bean is still created,
			// and the register and unregister operations then throw UnsupportedOperationException
			// instead of construction failing here.
			try {
				this.theSSHDServer = new SSHDServer(config);
			} catch (NoClassDefFoundError nce) {
				// the SSHD server classes are not available
				enableSshd = false;
			}
		} 
		// write the configuration file state
		storeConfig();
	}
	
	/** (re-)store eventual changes to the config file */
	private void storeConfig() {
		// Saving goes to the write path, which is resolved separately from the read path used in
		// the constructor. Every setter calls this right after its change, so each attribute
		// update is persisted immediately.
		config.save(ConfigFileName.getConfigWritePath(this.configFilename));		
	}

	/**
	 * Register for the download of a file
	 *  @param entryType Entry type for the file path, e.g. NR, LIC, etc
	 *  @param ip IP of the client requesting access
	 *  @param fileName file name
	 *  @return info,
	 *  		such as username, password, and temporary software root
	 *		
	 */
	public Map<String, ?> registerDownload(String ip, String entryType, String fileName) {
		Map<String, ?> rc = null;
		// A null server means SSHD was disabled, its classes were missing, or the implementation
		// was terminated, and this is reported by throwing. A null map returned by the server
		// instead means the registration itself failed.
		if (null != this.theSSHDServer) {
			rc = this.theSSHDServer.registerDownload(ip, entryType, fileName);
		} else {
			throw new UnsupportedOperationException("SSHD not enabled in configuration"); //$NON-NLS-1$
		}
		return rc;
	}
	
	/**
	 * Unregister for the download of a file
	 *  @param ip IP of the client registering for download
	 */
	public void unRegisterDownload(String ip) {
		if (null != this.theSSHDServer) {
			this.theSSHDServer.unRegisterDownload(ip);
		} else {
			throw new UnsupportedOperationException("SSHD not enabled in configuration"); //$NON-NLS-1$
		}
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
		if (null != this.theSSHDServer) {
			rc = this.theSSHDServer.registerUpload(ip, entryType);
		} else {
			throw new UnsupportedOperationException("SSHD not enabled in configuration"); //$NON-NLS-1$
		}
		return rc;
	}

	/**
	 * Returns the IP of the host running this SSH server 
	 * @return IP of the host running this SSH server
	 */
	public String serverIP() {
		String rc = null;
		// Unlike the register methods, the address queries return null instead of throwing when no
		// server exists.
		if (null != this.theSSHDServer) {
			rc = this.theSSHDServer.serverIP();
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
		if (null != this.theSSHDServer) {
			rc = this.theSSHDServer.accessibleServerIP(managementInterface);
		}
		return rc;
	}

	/**
	 * Retrieving the files to be sent to a product
	 * @param entryType Current entry type [NR, LIC, FW ]
	 * @param partNumber Equipment part/product number
	 * @param eqType QECID
	 * @return Directory "path' to the files to be sent to the product and a prefix
	 */
	public String retrieveFilesForEquipment(String entryType, String partNumber, String eqType) {
		return this.theSSHDServer.retrieveFilesForEquipment(entryType, partNumber, eqType);
	}
	
	/**
	 * Unregister for the upload of a file
	 *  @param ip IP of the client registering for upload
	 */
	public void unRegisterUpload(String ip) {
		if (null != this.theSSHDServer) {
			this.theSSHDServer.unRegisterUpload(ip);
		} else {
			throw new UnsupportedOperationException("SSHD not enabled in configuration"); //$NON-NLS-1$
		}
	}

	/** returns true if the bean implementation is running */
	public boolean isImplementationRunning() {
		// The short-circuit reports a missing server as not running.
		return (this.theSSHDServer != null) && this.theSSHDServer.isImplementationRunning();
	}

	/** Start implementation
	 * @throws IOException */
	public void startImplementation() throws IOException {
		// A terminated or never-created server is rebuilt from the current configuration, so
		// settings changed through the setters take effect on the next start. The sshdEnabled flag
		// is not consulted here.
		if (null == this.theSSHDServer) {
			this.theSSHDServer = new SSHDServer(this.config);
		}
		this.theSSHDServer.startImplementation();
	}
	
	/** Terminate implementation */
	public void terminateImplementation() {
		this.theSSHDServer.terminateImplementation();
		// Dropping the reference makes the next start build a fresh server, and makes the register
		// operations throw until then.
		this.theSSHDServer = null;
	}

	/** Some human readable information of the implementation 
	 * defining what the implementation is **/
	public String getImplementationInfo() {
		// The result is "Secure File Transfer Implementation: N/A" when there is no server,
		// otherwise the daemon's description followed by ": started" or ": stopped".
		return "Secure File Transfer Implementation: "+ //$NON-NLS-1$
			((null != this.theSSHDServer) ? this.theSSHDServer.getImplementationInfo() + 
				(this.theSSHDServer.isImplementationRunning() ? ": started" : ": stopped") //$NON-NLS-1$ //$NON-NLS-2$
				: "N/A");  //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return host key location of the embedded source
	 */
	public String getEmbeddedSourceHostkey() {
		return this.config.getString("sshdEmbeddedSourceHostKey"); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return <code>Boolean.TRUE</code> if external functionality should be used
	 */
	public Boolean getExternal() {
		return new Boolean(this.config.getBoolean("sshdExternal")); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return host name/IP of the host to access
	 */
	public String getExternalHost() {
		String s = this.config.getString("sshdExternalHost"); //$NON-NLS-1$
		if (0 > s.indexOf(':')) {
			return s;
		}
		String[] _s = s.split(":"); //$NON-NLS-1$
		return _s[0];
	}

	/**
	 * bean readable access: <p>
	 * @return password
	 */
	public String getExternalPassword() {
		return this.config.getString("sshdExternalPassword"); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return port for the host to access, 22 if none is given
	 */
	public Integer getExternalPort() {
		// This reads the same combined entry as getExternalHost, and without a colon the port
		// defaults to 22.
		String s = this.config.getString("sshdExternalHost"); //$NON-NLS-1$
		if (0 > s.indexOf(':')) {
			s = null;
		} else {
			String[] _s = s.split(":"); //$NON-NLS-1$
			s = _s[1];
		}
		// Integer.decode also accepts hex and octal forms, so "0x16" and "026" both give 22.
		return (null == s) ? Integer.valueOf(22) : Integer.decode(s);
	}

	/**
	 * bean readable access: <p>
	 * @return location of the software directory on remote host
	 */
	public String getExternalSoftwareRoot() {
		return this.config.getString("sshdExternalSwRoot"); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return user name
	 */
	public String getExternalUser() {
		return this.config.getString("sshdExternalUser"); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return key location as local path
	 */
	public String getKeyLocation() {
		return this.config.getString("sshdKeyLocation"); //$NON-NLS-1$
	}

	/**
	 * bean readable access: <p>
	 * @return host/port for listen operations
	 */
	public AxxStringEnum getListenInterfaces() {
		String def_addr = "0.0.0.0"; //$NON-NLS-1$ 
		boolean use_def = true;
		String current = this.config.getString("sshdListenInterfaces"); //$NON-NLS-1$		
		int idx = current.indexOf(':');
		current = (idx != -1) ? current.substring(0, idx) : def_addr;	

		if (!def_addr.equals(current)) {
			use_def = false;
		}		
		String def_value = def_addr;
		AxxStringEnumConstraint ifs = new AxxStringEnumConstraint();
		ifs.addValue(def_addr, def_addr, "default - all interfaces"); //$NON-NLS-1$
		
		try {
			InetAddress[] lifs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < lifs.length; i++) {
				ifs.addValue(lifs[i].getHostAddress(), 
						lifs[i].getHostAddress(), ""); //$NON-NLS-1$
				// A configured address is selected only if it is among the resolved local
				// addresses; otherwise the value shown falls back to 0.0.0.0.
				if (!use_def && lifs[i].getHostAddress().equals(current)) {
					def_value = lifs[i].getHostAddress();
				}
			}
		} catch (UnknownHostException uhe) {
			// ignore
		} catch (SecurityException se) {
			// ignore
		}

		AxxStringEnum rc = new AxxStringEnum();
		rc.setDynamicConstraint(ifs);
		rc.setValue(def_value);
		
		return rc;
	}
	
	/**
	 * bean readable access: <p>
	 * @return port for listen operations or 13179 if no valid port was specified
	 */
	public Integer getListenInterfacePort() {
		Integer rc = Integer.valueOf(13179);
		final String current = this.config.getString("sshdListenInterfaces"); //$NON-NLS-1$
		final int idx = current.indexOf(':');
		if (idx != -1) {
			try {
				final String tst = current.substring(idx + 1);
				Integer.parseInt(tst);
				rc = Integer.valueOf(tst);
			} catch (ArrayIndexOutOfBoundsException e) {
				// no value for port
			} catch (NumberFormatException e) {
				// not a valid port value
			}
		} 
		return rc;
	}

	/**
	 * bean writable access: <p>
	 * @param keyPath host key location of the embedded source
	 */
	public void setEmbeddedSourceHostkey(String keyPath) {
		this.config.set("sshdEmbeddedSourceHostKey", keyPath); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param isExternal <code>Boolean.TRUE</code> to use external functionality, <code>false</code> to use embedded functionality
	 */
	public void setExternal(Boolean isExternal) {
		this.config.set("sshdExternal", isExternal); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param hostname host name/IP of the host to access
	 */
	public void setExternalHost(String hostname) {
		// Host and port share one entry, so the current port is read back first and written out
		// with the new host. With no port stored before, 22 is written explicitly, e.g. "h2:22".
		this.config.set("sshdExternalHost", hostname+':'+getExternalPort()); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param password password
	 */
	public void setExternalPassword(String password) {
		this.config.set("sshdExternalPassword", password); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param port port for the host to access
	 */
	public void setExternalPort(Integer port) {
		// The current host part is kept and only the port is replaced.
		this.config.set("sshdExternalHost", getExternalHost()+':'+port); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param remotePath location of the software directory on remote host
	 */
	public void setExternalSoftwareRoot(String remotePath) {
		this.config.set("sshdExternalSwRoot", remotePath); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param user user name
	 */
	public void setExternalUser(String user) {
		this.config.set("sshdExternalUser", user); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param location location of the key file locally
	 */
	public void setKeyLocation(String location) {
		this.config.set("sshdKeyLocation", location); //$NON-NLS-1$
		storeConfig();
	}
	
	/**
	 * bean writable access: <p>
	 * @param interfaceList host/port for listen operations
	 */
	public void setListenInterfaces(AxxStringEnum interfaceList) {
		// Address and port share sshdListenInterfaces, so the port is read before the entry is
		// overwritten.
		Integer c_port = getListenInterfacePort();
		String c_addr = interfaceList.value();

		this.config.set("sshdListenInterfaces", c_addr+':'+c_port); //$NON-NLS-1$
		storeConfig();
	}

	/**
	 * bean writable access: <p>
	 * @param pn listen port
	 */
	public void setListenInterfacePort(Integer pn) {
		// The stored address is kept as it is: getListenInterfaces() shows 0.0.0.0 for an address
		// that is not among the resolved local addresses.
		String c_addr = this.config.getString("sshdListenInterfaces"); //$NON-NLS-1$
		int idx = c_addr.indexOf(':');
		c_addr = (idx != -1) ? c_addr.substring(0, idx) : "0.0.0.0"; //$NON-NLS-1$
		this.config.set("sshdListenInterfaces", c_addr+':'+pn); //$NON-NLS-1$
		storeConfig();
	}
	
	/**
	 * @return <code>Boolean.TRUE</code> if the implementation runs from an embedded source, <code>Boolean.FALSE</code> if it does not
	 */
	public Boolean getIsEmbeddedImplementation() {
		Boolean rc = Boolean.TRUE;
		// With a server present, the answer comes from its daemon's class rather than from
		// configuration.
		if (null != this.theSSHDServer) {
			rc = this.theSSHDServer.getIsEmbeddedImplementation();
		} else {
			rc = new Boolean(!this.config.getBoolean("sshdExternal")); //$NON-NLS-1$
		}
		return rc;
	}
	
}
