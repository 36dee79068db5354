/*
 * Wraps an embedded TFTP server as a management bean. The constructor reads a config file and
 * creates the server only when enabled. Setters then change the config, apply the change to the
 * live server if one exists, and save the config again. Downloads are staged before they are
 * registered: a "zip|entry" name is unpacked into the server's root, and any other name is copied
 * under the software library root. Only a non-null staged name is registered for the client IP.
 * Each server-backed operation checks the server field first and otherwise returns a neutral value
 * such as NO_PROGRESS or null.
 */
package no.dravivio.tftp.axxtftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigFileName;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.packagehelper.TFTPHelper;

/**
 * MBean that manages the embedded TFTP server and stages files
 * from the software library for download.
 */
public class AXXTFTP extends DefaultDynamicMBean implements AXXTFTPMBean {

    private static final long serialVersionUID = -779773893435333581L;
    private static Logger log = Logger.getLogger(AXXTFTP.class);

    public static final String VERSION = "ics";
    public static final String PARTNUMBER = "partnumber";
    public static final String NAME = "name";
    public static final String FILE = "file";
    public static final String DATE = "date";
    public static final String TYPE = "entrytype";
    public static final String LICENSEKEY = "licensekey";
    public static final String SERIAL = "serial";
    public static final String EQTYPE = "eqtype";

    /**
     * Null whenever TFTP is disabled; it is assigned by the constructor, setEnabled and setHost,
     * so each method that uses it checks for null first.
     */
    private TFTPServer tftpServer;
    /**
     * Holds keys such as enabled, timeout, retries, host and root; it is loaded from the read path
     * and written to the write path by storeConfig.
     */
    private Env config;
    private String configFilename = "FileTransfer.xml";
    
    public AXXTFTP(MBeanInfo mbeanInfo) {
        super(mbeanInfo);

        // read properties values
        String configFile = ConfigFileName.getConfigReadPath(configFilename);
        config = new Env(configFile, false);        
        // Field initializers run before this constructor body, so swLibraryRoot already holds the
        // product storage dir here, and a "root" value replaces it only when present.
        String altSwLibraryRoot = config.getString("root", null);
        if ( altSwLibraryRoot != null ) {
            swLibraryRoot = new File(altSwLibraryRoot);
        }
        
        // A missing "enabled" key counts as true, so the server is created by default; the config
        // is saved only in that case.
        boolean enableTftp = config.getBoolean("enabled", true);
        if(enableTftp){
            tftpServer = new TFTPServer(config);
            storeConfig();
        }       
    }

    /**
     * Global SW Library Root dir. 
     * Defaults to the product storage dir and can be overridden
     * by the "root" config value.
     */
    private File swLibraryRoot = Globals.getProductStorageDir();

    /**
     * Extract fileName from zipFile into the tftp root. If fileName ends with
     * ".def", all entries are extracted and the name of the ".def" entry is returned.
     * 
     * @param zipFile The name of the zip file
     * @param fileName The name of the file inside the zip file
     * @return The name of the extracted file relative to the tftp root, or null if unzipping failed
     */
    protected String unzipToTFTPRoot(String zipFile, String fileName) {
        boolean unzipAll = false;
        String retName = fileName;        
        InputStream is = null;
        FileOutputStream os = null;
        // Asking for a ".def" entry switches to extracting every entry. For example, "pkg.def"
        // unpacks all entries and returns the last entry whose lowercased name ends with ".def",
        // or fileName itself if no entry does.
        if(fileName.endsWith(".def")) unzipAll = true;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration enumer = zf.entries();
            while (enumer.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumer.nextElement();
                String name = zipEntry.getName();
                if(unzipAll && name.toLowerCase().endsWith(".def")) retName = name;
                // In single-file mode only an entry whose name equals fileName exactly, case
                // included, is written; if none matches, fileName is still returned.
                if (!unzipAll && !name.equals(fileName)) {
                    continue;
                }
                String tftpRoot = tftpServer.getRoot();
                File file = new File(tftpRoot + "/" + name);
                // Entry names with ".." segments or absolute paths can resolve outside the root;
                // such entries are logged and skipped, not treated as a failure.
                if (!isInsideDir(new File(tftpRoot + "/"), file)) {
                    log.error("Zip entry " + name + " is outside the tftp root, skipped.");
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                is = zf.getInputStream(zipEntry);
                // Parent directories are created here because an entry can come before its
                // directory entry, or have none at all.
                file.getParentFile().mkdirs();
                os = new FileOutputStream(file);
                int bufferSize = 1000;
                int s = 1;
                byte[] b = new byte[bufferSize];
                // The copy stops once total reaches the size declared in the entry header, reading
                // chunks of up to 1000 bytes.
                int size = (int) zipEntry.getSize();
                int total = 0;

                while (total < size && s > 0) {
                    s = is.read(b);
                    os.write(b, 0, s);
                    total += s;
                }
                os.flush();
                is.close();
                os.close();
            }
        } catch (Exception e) {
            log.error("Unzipping to root failed!",e);
            retName = null;
        } finally {
            try {
                is.close();
                os.close();
            } catch (Exception e) { }
            try {
                // The zip file is closed in its own try, so an exception while closing the streams
                // cannot keep it open.
                if (zf != null) zf.close();
            } catch (Exception e) { }
        }
        return retName;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Appending the
     * separator keeps a sibling such as /tftp2 from matching the root /tftp, and the root itself
     * does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }


    /**
     * Stages the given file for download and registers it for the given ip.
     * A fileName of the form "zipfile|entry" is extracted from the zip file
     * into the tftp root; otherwise the file is copied into the software library root.
     * 
     * @return empty map always
     */
    public Map registerDownload(String ip, String entryType, String fileName) {
        // Without a server nothing is staged or registered, and the caller still gets an empty
        // map.
        if(tftpServer!=null ){
            String zipfile, fileinside, finalfile;
            zipfile = fileinside = finalfile = null;
            // The first '|' splits the name: "NR/a.zip|b.def" gives zipfile "NR/a.zip" and entry
            // "b.def".
            int n = fileName.indexOf("|");
            if (n != -1) {
                // This is a zipfile
                zipfile = fileName.substring(0, n);
                fileinside = fileName.substring(n + 1);
                // Zip paths starting with "NR/" are taken as relative to the software library
                // root; any other path is opened as given.
                if(zipfile.startsWith("NR/")){
                    finalfile = unzipToTFTPRoot(swLibraryRoot + "/" + zipfile,
                            fileinside); 
                }
                else{
                    finalfile = unzipToTFTPRoot(zipfile, fileinside); 
                }
                
            } 
            else {
                //
                // copy the file to the correct directory.
                //
                BufferedInputStream inb = null;
                BufferedOutputStream outb = null;
                File fIn = null;
                File fOut = null;
                try {
                    // The name as given is what gets registered. The source is resolved against
                    // the working directory, while the copy target sits under the software library
                    // root.
                    finalfile = fileName;
                    fIn = new File(fileName);
                    fOut = new File(swLibraryRoot + "/" + fileName);
                    // An existing target is not overwritten, and the name is still registered.
                    if (!fOut.exists()) {
                        FileInputStream in = new FileInputStream(fIn);
                        FileOutputStream out;
                        // If the output cannot be opened, the input is closed here, because the
                        // buffered wrappers that the finally block closes do not exist yet.
                        try {
                            out = new FileOutputStream(fOut);
                        } catch (IOException e) {
                            in.close();
                            throw e;
                        }
                        //
                        // Set up buffered strem so can read and write
                        // portions (bytes) at a time.
                        //
                        inb = new BufferedInputStream(in);
                        outb = new BufferedOutputStream(out);
                        byte[] b = new byte[16384];
                        int actualRead = 0;
                        // The loop ends after the first read that does not fill the 16384-byte
                        // buffer.
                        do {
                            actualRead = inb.read(b);
                            if (actualRead > 0) {
                                outb.write(b, 0, actualRead);
                            }
                        } while (actualRead == b.length);
                    }
                } catch (Exception e) {
                    log.error("Error when trying to copy file to TFTP directory.", e);
                    finalfile = null;
                } finally {
                    // Streams are closed only when both wrappers were created, which is only on
                    // the path where a copy started.
                    if (inb != null && outb != null)
                        try {
                            // close streams and flush output stream
                            inb.close();
                            outb.flush();
                            outb.close();
                        } catch (Exception e2) {
                            log.error("Error when trying to close file operation.", e2);
                        }
                }
            }
            // A null result from either branch means staging failed, so nothing is registered.
            if (finalfile != null) {
                tftpServer.registerDownload(ip, finalfile);
            }
        }
        return new HashMap();
    }

    
    
    /**
     * Registers the IP for upload without any staging; like registerDownload it returns an empty
     * map.
     */
    public Map registerUpload(String ip, String filename) {
        if(tftpServer!=null ){
            tftpServer.registerUpload(ip, filename);
        }
        return new HashMap();
    }

    public void unRegisterDownload(String ip) {
        if(tftpServer!=null ){
            tftpServer.unRegisterDownload(ip);
        }
    }

    public void unRegisterUpload(String ip) {
        if(tftpServer!=null ){
            tftpServer.unRegisterUpload(ip);
        }
    }
    
    public int retrieveUploadProgress(String ip) {
        if(tftpServer!=null ){
            return tftpServer.getUploadProgress(ip);
        }
        return TFTPServer.NO_PROGRESS;
    }

    public int retrieveDownloadProgress(String ip) {
        if(tftpServer!=null ){
            return tftpServer.getDownloadProgress(ip);
        }
        return TFTPServer.NO_PROGRESS;
    }

    /**
     * Works only from the software library root and does not need the server, so it answers even
     * when TFTP is disabled.
     */
    public String retrieveFilesForEquipment(String entryType, String partNumber,
            String eqType) {
        return TFTPHelper.retrieveFilesForEquipment(log, 
                                                    swLibraryRoot.getPath(), 
                                                    entryType, 
                                                    partNumber, 
                                                    eqType);
    }

    public void acceptOnlyRegistered(boolean onlyReg) {
        if(tftpServer!=null ){
            tftpServer.setAcceptOnlyRegistered(onlyReg);
        }
    }

    public String serverIP() {
        if(tftpServer!=null ){
            return tftpServer.getServerIP();
        }
        return null;
    }
    
    public void clearDownloadProgress(String ip) {
        if(tftpServer!=null ){
            tftpServer.clearDownloadProgress(ip);
        }  
    }
    
    /**
     * Saves to the write path from ConfigFileName, which can differ from the path the config was
     * read from.
     */
    private void storeConfig() {
        config.save(ConfigFileName.getConfigWritePath(configFilename));
    }

    /**
     * Disabling calls cleanUp and drops the server object. Enabling builds a server from the
     * current config only when none exists and does not start it; startImplementation does that.
     * The new value is saved in both cases.
     */
    public void setEnabled(Boolean enableTftp) {
        config.set("enabled", enableTftp);
        if(enableTftp){
            if(tftpServer == null){
                tftpServer = new TFTPServer(config);
            }
        } else {
            if(tftpServer != null){
                tftpServer.cleanUp();
                tftpServer = null;
            }
        }
        storeConfig();
    }

    public Boolean getEnabled() {
        // Reports the stored config value, not whether a server object exists.
        return new Boolean(config.getBoolean("enabled"));
    }

    public Integer getTimeout() {
        return new Integer(config.getInt("timeout"));
    }

    /**
     * Timeout and retries are applied to the live server in place, without restarting it.
     */
    public void setTimeout(Integer timeout) {
        config.set("timeout", timeout);
        if(tftpServer!=null){
            tftpServer.setTimeout(timeout.intValue());
        }
        storeConfig();
    }

    public Integer getRetries() {
        return new Integer(config.getInt("retries"));
    }

    public void setRetries(Integer retries) {
        config.set("retries", retries);
        if(tftpServer!=null){
            tftpServer.setRetries(retries.intValue());
        }
        storeConfig();
    }

    public String getHost() {
        return config.getString("host") ;
    }

    public void setHost(String host) {
        config.set("host", host);
        
        // A host change needs a new server: the old one is cleaned up and waited for, and a new
        // one is built from the config, which now holds the new host.
        if(tftpServer != null){
            // Shut down the running server
            tftpServer.cleanUp();
            // Wait for the shutdown to finish
            boolean res = tftpServer.waitForShutdown(5);
            // Cleared before the branch, so a failed shutdown leaves no server. setEnabled then
            // finds null, skips cleanUp, and saves enabled=false itself.
            tftpServer = null;
            if (res) {
                // Create a new TFTPServer with the new parameters found
                // in config.
                tftpServer = new TFTPServer(config);
            } else {
                // Shutdown failed, TFTP should be turned off!
                log.error("Shutdown of TFTP server has timed out! Disabling TFTP server.");
                setEnabled(new Boolean(false));
            }
        }
        storeConfig();
    }

    public String getRoot() {
        return config.getString("root");
    }

    public void setRoot(String root) {
        config.set("root", root);
        // The library root used for staging and the server's root are set to the same path.
        swLibraryRoot = new File(root);
        if(tftpServer != null){
            tftpServer.setTFTPRoot(root);
        }
        storeConfig();
    }

    /**
     * Matches file names by suffix, ignoring case; for example, ext ".ZIP" accepts "pkg.zip".
     */
    class ExtensionFilter implements FilenameFilter {
        private String ext;

        public ExtensionFilter(String ext) {
            this.ext = ext.toLowerCase();
        }

        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(ext);
        }
    }
    // === Mbean Interface implementation ===

    public String accessibleServerIP(String managementInterface) {
        // Ignores the interface argument and returns the same address for every interface, or null
        // when disabled.
        return serverIP();
    }

    /**
     * Counts as running only when a server object exists and its isAlive reports true.
     */
    public boolean isImplementationRunning() {
        if(tftpServer != null){
            return tftpServer.isAlive();
        }    
        return false;
    }

    public void startImplementation() throws IOException {
        // Starts only a server that exists and is not already alive, so repeated calls do nothing.
        if(tftpServer != null && !isImplementationRunning()){
            tftpServer.start();
        }
    }

    public void terminateImplementation() {
	    // Uses stop, not cleanUp, and keeps the server object, unlike setEnabled(false).
	    if(tftpServer != null){
            tftpServer.stop();
        }
    }

    public String getImplementationInfo() {
        return "Trivial File Transfer Implementation:";
    }

    public Boolean getIsEmbeddedImplementation() {
        return Boolean.TRUE;
    }

}
