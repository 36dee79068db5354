package no.dravivio.ssh.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;

/**
 * The SSH daemon that runs inside the application (Apache MINA sshd with its SFTP subsystem).
 * <p>
 * Settings (FileTransfer.xml): "sshdListenInterfaces" ("address:port", default all interfaces and
 * port 13179), "sshdEmbeddedSourceHostKey" (the host key file, made on first start), "root" (the
 * software library, the root every user sees).
 * <p>
 * Each registration makes a user of its own, with a random password and an RSA key pair; the
 * element logs in with either, and is refused once the registration is withdrawn.
 */
public class EmbeddedSSHD implements SSHDaemon {

    private static Logger log = Logger.getLogger(EmbeddedSSHD.class);

    /** Port used when the settings name none. */
    public static final int DEFAULT_PORT = 13179;

    private static final String ANY_ADDRESS = "0.0.0.0";

    private final String listenAddress;
    private final int port;
    private final File root;
    private final File hostKeyFile;

    private final SecureRandom random = new SecureRandom();
    private final VirtualFileSystemFactory fileSystem;
    /** Registrations of downloads and of uploads, by the address registered for. */
    private final Map<String, Registration> downloads = new HashMap<String, Registration>();
    private final Map<String, Registration> uploads = new HashMap<String, Registration>();

    private SshServer server;
    private SimpleGeneratorHostKeyProvider hostKeys;
    private int userCount = 0;

    /**
     * @param config the file transfer configuration
     */
    public EmbeddedSSHD(Env config) {
        String listen = config.getString("sshdListenInterfaces", ANY_ADDRESS + ':' + DEFAULT_PORT);
        int idx = listen.indexOf(':');
        this.listenAddress = (idx == -1) ? listen : listen.substring(0, idx);
        int p = DEFAULT_PORT;
        if (idx != -1) {
            try {
                p = Integer.parseInt(listen.substring(idx + 1).trim());
            } catch (NumberFormatException e) {
                log.warn("Invalid SSH daemon port in " + listen + ", using " + DEFAULT_PORT);
            }
        }
        this.port = p;
        String rootPath = config.getString("root", null);
        this.root = (rootPath != null) ? new File(rootPath) : Globals.getProductStorageDir();
        String keyPath = config.getString("sshdEmbeddedSourceHostKey", null);
        this.hostKeyFile = (keyPath != null) ? new File(keyPath) : new File(Globals.getUserDataDir(), "sshd_hostkey");
        this.fileSystem = new VirtualFileSystemFactory(this.root.getAbsoluteFile().toPath());
    }

    public synchronized void start() throws IOException {
        if (isRunning()) {
            return;
        }
        this.root.mkdirs();
        File keyDir = this.hostKeyFile.getAbsoluteFile().getParentFile();
        if (keyDir != null) {
            keyDir.mkdirs();
        }
        this.hostKeys = new SimpleGeneratorHostKeyProvider(this.hostKeyFile.toPath());
        this.hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(this.listenAddress);
        sshd.setPort(this.port);
        sshd.setKeyPairProvider(this.hostKeys);
        sshd.setPasswordAuthenticator((user, password, session) -> {
            Registration r = findUser(user);
            return (r != null) && r.password.equals(password);
        });
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            Registration r = findUser(user);
            return (r != null) && KeyUtils.compareKeys(r.keys.getPublic(), key);
        });
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(this.fileSystem);
        try {
            sshd.start();
        } catch (IOException | RuntimeException e) {
            try {
                sshd.stop(true);
            } catch (IOException stopFailure) {
                e.addSuppressed(stopFailure);
            }
            throw e;
        }
        this.server = sshd;
        log.info("SSH daemon listening at " + this.listenAddress + ':' + this.port + ", root " + this.root);
    }

    public synchronized void terminate() {
        if (this.server != null) {
            try {
                this.server.stop(true);
            } catch (IOException e) {
                log.warn("Stopping the SSH daemon failed", e);
            }
            this.server = null;
            log.info("SSH daemon stopped");
        }
        this.downloads.clear();
        this.uploads.clear();
    }

    public synchronized boolean isRunning() {
        return (this.server != null) && this.server.isStarted();
    }

    public String getServerIP() {
        if (!ANY_ADDRESS.equals(this.listenAddress)) {
            return this.listenAddress;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public String getServerIP(String managementInterface) {
        String address = null;
        if (ANY_ADDRESS.equals(this.listenAddress) && managementInterface != null) {
            // The first address of the description that belongs to this host.
            String[] parts = managementInterface.split("[/,]");
            for (int i = 0; i < parts.length && address == null; i++) {
                String part = parts[i].trim();
                if (part.matches("\\d{1,3}(\\.\\d{1,3}){3}") && isLocal(part)) {
                    address = part;
                }
            }
        }
        if (address == null) {
            address = getServerIP();
        }
        return address + ':' + this.port;
    }

    private static boolean isLocal(String address) {
        try {
            return NetworkInterface.getByInetAddress(InetAddress.getByName(address)) != null;
        } catch (SocketException e) {
            return false;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public synchronized Map<String, ?> registerDownload(String ip, String fileName) throws IOException {
        Registration r = register(this.downloads, ip);
        log.info("Download of " + fileName + " registered for " + ip + " as user " + r.user);
        Map<String, Object> rc = describe(r);
        rc.put("file", fileName);
        return rc;
    }

    public synchronized Map<String, ?> registerUpload(String ip, String entryType) throws IOException {
        Registration r = register(this.uploads, ip);
        log.info("Upload (" + entryType + ") registered for " + ip + " as user " + r.user);
        return describe(r);
    }

    public synchronized void unRegisterDownload(String ip) {
        this.downloads.remove(ip);
    }

    public synchronized void unRegisterUpload(String ip) {
        this.uploads.remove(ip);
    }

    /**
     * The folders are those SSHDServer.registerDownload puts before a file name: software and
     * firmware lie in NR, configurations and licences in the root, other kinds in the folder of
     * their entry type.
     */
    public Collection<String> getFileSummary(String entryType) {
        String folder = ("SW".equals(entryType) || "FW".equals(entryType)) ? "NR"
                : ("CDB".equals(entryType) || "LIC".equals(entryType)) ? "" : entryType;
        List<String> locations = new ArrayList<String>();
        File[] files = new File(this.root, folder).listFiles();
        if (files == null) {
            return locations;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (!f.isFile()) {
                continue;
            }
            if (f.getName().toLowerCase().endsWith(".zip")) {
                try (ZipFile zip = new ZipFile(f)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        if (!e.isDirectory()) {
                            locations.add(f.getName() + '|' + e.getName());
                        }
                    }
                } catch (IOException e) {
                    log.warn("Failed reading " + f, e);
                }
            } else {
                locations.add(f.getName());
            }
        }
        return locations;
    }

    /** Makes the user of a new registration, replacing the one the address had. */
    private Registration register(Map<String, Registration> registrations, String ip) throws IOException {
        if (this.hostKeys == null) {
            throw new IOException("The SSH daemon has not been started");
        }
        Registration r = new Registration();
        r.user = "ne" + (++this.userCount) + '_' + Integer.toHexString(this.random.nextInt(0x10000));
        byte[] pw = new byte[12];
        this.random.nextBytes(pw);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pw.length; i++) {
            sb.append(Integer.toHexString((pw[i] & 0xff) | 0x100).substring(1));
        }
        r.password = sb.toString();
        try {
            r.keys = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048);
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed making a key for " + ip, e);
        }
        this.fileSystem.setUserHomeDir(r.user, this.root.getAbsoluteFile().toPath());
        registrations.put(ip, r);
        return r;
    }

    private Map<String, Object> describe(Registration r) throws IOException {
        Map<String, Object> rc = new HashMap<String, Object>();
        rc.put("user-name", r.user);
        rc.put("password", r.password);
        rc.put("root", "/");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(r.keys, r.user, null, out);
            rc.put("private-key", out.toByteArray());
            PublicKey hostKey = this.hostKeys.loadKeys(null).get(0).getPublic();
            rc.put("host-key", PublicKeyEntry.toString(hostKey).getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed writing the keys of " + r.user, e);
        }
        return rc;
    }

    private synchronized Registration findUser(String user) {
        Registration r = findUser(this.downloads, user);
        return (r != null) ? r : findUser(this.uploads, user);
    }

    private static Registration findUser(Map<String, Registration> registrations, String user) {
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.user.equals(user)) {
                return r;
            }
        }
        return null;
    }

    public String toString() {
        return "Embedded SSH daemon at " + this.listenAddress + ':' + this.port;
    }

    /** The user of one registered transfer. */
    private static class Registration {
        String user;
        String password;
        KeyPair keys;
    }
}
