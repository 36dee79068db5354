package no.dravivio.tftp.axxtftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;

/**
 * The embedded TFTP server (RFC 1350): serves the files below its root to the network elements
 * and stores the files they send there. Each transfer runs on a port and thread of its own.
 * <p>
 * Settings (FileTransfer.xml): "root" (the software library), "host" (the address listened at,
 * 0.0.0.0 for all), "port" (69), "timeout" (seconds a reply is waited for) and "retries" (times
 * a packet is sent again before the transfer is given up).
 * <p>
 * Transfers are registered by address (an address or a comma separated list of the addresses of
 * one element); their progress is kept under the registered address: -1 none, 0 to 100 percent,
 * -3 failed.
 */
public class TFTPServer implements Runnable {

    private static Logger log = Logger.getLogger(TFTPServer.class);

    /** The well-known TFTP port. */
    public static final int DEFAULT_PORT = 69;
    /** Progress of an address without a transfer. */
    public static final int NO_PROGRESS = -1;
    /** Progress of a failed transfer. */
    public static final int FAILED = -3;

    private static final int BLOCK_SIZE = TFTPDataPacket.MAX_DATA_LENGTH;
    private static final String ANY_ADDRESS = "0.0.0.0";

    private volatile String root;
    private final String host;
    private final int port;
    private volatile int timeout;
    private volatile int retries;
    private volatile boolean acceptOnlyRegistered = false;

    private final Map<String, String> downloads = new HashMap<String, String>();
    private final Map<String, String> uploads = new HashMap<String, String>();
    private final Map<String, Integer> downloadProgress = new HashMap<String, Integer>();
    private final Map<String, Integer> uploadProgress = new HashMap<String, Integer>();

    private DatagramSocket socket;
    private Thread listener;
    private volatile boolean running = false;
    private final Set<DatagramSocket> transferSockets = Collections.synchronizedSet(new HashSet<DatagramSocket>());

    /**
     * Makes the server and starts it (a failure to listen is logged; start() tries again).
     *
     * @param config the file transfer configuration
     */
    public TFTPServer(Env config) {
        String r = config.getString("root", null);
        this.root = (r != null) ? r : Globals.getProductStorageDir().getPath();
        // the root served is the setting shown
        config.set("root", this.root);
        this.host = config.getString("host", ANY_ADDRESS);
        this.port = config.getInt("port", DEFAULT_PORT);
        this.timeout = config.getInt("timeout", 5);
        this.retries = config.getInt("retries", 5);
        try {
            start();
        } catch (IOException e) {
            log.error("TFTP server could not listen at " + this.host + ':' + this.port, e);
        }
    }

    /**
     * Starts listening, unless it already does.
     *
     * @throws IOException if the address or port cannot be bound
     */
    public synchronized void start() throws IOException {
        if (isAlive()) {
            return;
        }
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(this.host), this.port));
        this.running = true;
        this.listener = new Thread(this, "TFTPServer");
        this.listener.setDaemon(true);
        this.listener.start();
        log.info("TFTP server listening at " + this.host + ':' + this.port + ", root " + this.root);
    }

    /**
     * Stops listening and ends the transfers under way.
     */
    public synchronized void stop() {
        this.running = false;
        if (this.socket != null) {
            this.socket.close();
        }
        synchronized (this.transferSockets) {
            Iterator<DatagramSocket> it = this.transferSockets.iterator();
            while (it.hasNext()) {
                it.next().close();
            }
        }
    }

    /**
     * Stops the server and forgets its registrations.
     */
    public void cleanUp() {
        stop();
        synchronized (this) {
            this.downloads.clear();
            this.uploads.clear();
        }
    }

    /**
     * @param seconds how long to wait at most
     * @return true if the server has stopped
     */
    public boolean waitForShutdown(int seconds) {
        Thread t = this.listener;
        if (t != null) {
            try {
                t.join(seconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return !isAlive();
    }

    /**
     * @return true while the server listens
     */
    public boolean isAlive() {
        Thread t = this.listener;
        return (t != null) && t.isAlive();
    }

    /** Receives the requests and starts a transfer for each. */
    public void run() {
        byte[] buf = new byte[TFTPPacket.SEGMENT_SIZE + 4];
        while (this.running) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                this.socket.receive(dp);
                final TFTPPacket packet = TFTPPacket.newTFTPPacket(dp);
                if (packet instanceof TFTPRequestPacket) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            transfer((TFTPRequestPacket) packet);
                        }
                    }, "TFTP " + packet.getAddress().getHostAddress() + ':' + packet.getPort());
                    t.setDaemon(true);
                    t.start();
                } else {
                    sendError(this.socket, packet.getAddress(), packet.getPort(), TFTPErrorPacket.ILLEGAL_OPERATION, "Request expected");
                }
            } catch (TFTPPacketException e) {
                log.warn("Bad TFTP packet from " + dp.getAddress() + ": " + e.getMessage());
            } catch (IOException e) {
                if (this.running) {
                    log.error("TFTP server receive failed", e);
                }
            }
        }
        log.info("TFTP server stopped");
    }

    /** Runs one transfer from its own socket (its transfer identifier). */
    private void transfer(TFTPRequestPacket request) {
        InetAddress addr = request.getAddress();
        int clientPort = request.getPort();
        boolean read = request instanceof TFTPReadRequestPacket;
        String key = keyOf(read ? this.downloads : this.uploads, addr);
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(new InetSocketAddress(this.socket.getLocalAddress(), 0));
            this.transferSockets.add(s);
            if (key == null && this.acceptOnlyRegistered) {
                log.warn("TFTP " + (read ? "read" : "write") + " of " + request.getFilename() + " from unregistered " + addr.getHostAddress() + " refused");
                sendError(s, addr, clientPort, TFTPErrorPacket.ACCESS_VIOLATION, "Not registered");
                return;
            }
            if (key == null) {
                key = addr.getHostAddress();
            }
            File file = resolve(request.getFilename());
            if (file == null) {
                log.warn("TFTP request for " + request.getFilename() + " outside the root refused");
                sendError(s, addr, clientPort, TFTPErrorPacket.ACCESS_VIOLATION, "Access violation");
                return;
            }
            s.setSoTimeout(Math.max(1, this.timeout) * 1000);
            boolean netascii = request.getMode() == TFTP.NETASCII_MODE;
            if (read) {
                sendFile(s, addr, clientPort, file, netascii, key);
            } else {
                receiveFile(s, addr, clientPort, file, netascii, key);
            }
        } catch (IOException e) {
            if (key != null) {
                setProgress(read ? this.downloadProgress : this.uploadProgress, key, FAILED);
            }
            log.error("TFTP transfer of " + request.getFilename() + " with " + addr.getHostAddress() + " failed", e);
        } finally {
            if (s != null) {
                this.transferSockets.remove(s);
                s.close();
            }
        }
    }

    /** Sends a file block by block, each block sent again until it is acknowledged. */
    private void sendFile(DatagramSocket s, InetAddress addr, int clientPort, File file, boolean netascii, String key) throws IOException {
        if (!file.isFile()) {
            log.warn("TFTP read of missing file " + file);
            sendError(s, addr, clientPort, TFTPErrorPacket.FILE_NOT_FOUND, "File not found");
            return;
        }
        log.info("TFTP sending " + file + " to " + addr.getHostAddress());
        long total = file.length();
        long sent = 0;
        setProgress(this.downloadProgress, key, 0);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        if (netascii) {
            in = new ToNetASCIIInputStream(in);
        }
        try {
            byte[] data = new byte[BLOCK_SIZE];
            int block = 1;
            int n;
            do {
                n = readBlock(in, data);
                TFTPDataPacket packet = new TFTPDataPacket(addr, clientPort, block, data, 0, n);
                if (!sendAndAwaitAck(s, packet, block)) {
                    setProgress(this.downloadProgress, key, FAILED);
                    log.error("TFTP sending " + file + " to " + addr.getHostAddress() + " failed at block " + block);
                    return;
                }
                sent += n;
                if (n == BLOCK_SIZE && total > 0) {
                    setProgress(this.downloadProgress, key, (int) Math.min(99, sent * 100 / total));
                }
                block = (block + 1) & 0xffff;
            } while (n == BLOCK_SIZE);
        } finally {
            in.close();
        }
        setProgress(this.downloadProgress, key, 100);
        log.info("TFTP sent " + file + " to " + addr.getHostAddress() + " (" + sent + " bytes)");
    }

    private static int readBlock(InputStream in, byte[] data) throws IOException {
        int n = 0;
        while (n < data.length) {
            int r = in.read(data, n, data.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }

    /**
     * @return true once the block is acknowledged; false on an error packet or when no
     *         acknowledgement came after the retries
     */
    private boolean sendAndAwaitAck(DatagramSocket s, TFTPDataPacket packet, int block) throws IOException {
        for (int attempt = 0; attempt <= this.retries; attempt++) {
            s.send(packet.newDatagram());
            try {
                while (true) {
                    TFTPPacket reply = receive(s, packet.getAddress(), packet.getPort());
                    if (reply instanceof TFTPErrorPacket) {
                        log.warn("TFTP error from " + packet.getAddress().getHostAddress() + ": " + ((TFTPErrorPacket) reply).getMessage());
                        return false;
                    }
                    if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == block) {
                        return true;
                    }
                    // An acknowledgement of an earlier block is a duplicate: the block is not sent
                    // again for it (RFC 1350 leaves that to the timeout).
                }
            } catch (SocketTimeoutException e) {
                log.debug("TFTP timeout waiting for ack of block " + block);
            }
        }
        return false;
    }

    /** Receives a file, acknowledging each block; the file appears when it is complete. */
    private void receiveFile(DatagramSocket s, InetAddress addr, int clientPort, File file, boolean netascii, String key) throws IOException {
        log.info("TFTP receiving " + file + " from " + addr.getHostAddress());
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        setProgress(this.uploadProgress, key, 0);
        boolean done = false;
        long received = 0;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(part));
        if (netascii) {
            out = new FromNetASCIIOutputStream(out);
        }
        TFTPAckPacket ack = new TFTPAckPacket(addr, clientPort, 0);
        try {
            int expected = 1;
            int attempts = 0;
            s.send(ack.newDatagram());
            while (!done) {
                TFTPPacket p;
                try {
                    p = receive(s, addr, clientPort);
                } catch (SocketTimeoutException e) {
                    if (++attempts > this.retries) {
                        break;
                    }
                    s.send(ack.newDatagram());
                    continue;
                }
                if (p instanceof TFTPErrorPacket) {
                    log.warn("TFTP error from " + addr.getHostAddress() + ": " + ((TFTPErrorPacket) p).getMessage());
                    break;
                }
                if (!(p instanceof TFTPDataPacket)) {
                    continue;
                }
                TFTPDataPacket data = (TFTPDataPacket) p;
                if (data.getBlockNumber() == expected) {
                    out.write(data.getData(), data.getDataOffset(), data.getDataLength());
                    received += data.getDataLength();
                    ack = new TFTPAckPacket(addr, clientPort, expected);
                    expected = (expected + 1) & 0xffff;
                    attempts = 0;
                    done = data.getDataLength() < BLOCK_SIZE;
                }
                // A block seen before is acknowledged again: its acknowledgement was lost.
                s.send(ack.newDatagram());
            }
        } finally {
            out.close();
        }
        if (!done) {
            part.delete();
            setProgress(this.uploadProgress, key, FAILED);
            log.error("TFTP receiving " + file + " from " + addr.getHostAddress() + " failed");
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        if (!part.renameTo(file)) {
            setProgress(this.uploadProgress, key, FAILED);
            throw new IOException("Failed storing " + file);
        }
        setProgress(this.uploadProgress, key, 100);
        log.info("TFTP received " + file + " from " + addr.getHostAddress() + " (" + received + " bytes)");
        // The last acknowledgement may be lost: the last block then comes again within a timeout.
        try {
            if (receive(s, addr, clientPort) instanceof TFTPDataPacket) {
                s.send(ack.newDatagram());
            }
        } catch (IOException e) {
            // nothing came again
        }
    }

    /**
     * Receives the next packet of the transfer; a packet from another port or address gets an
     * "unknown transfer ID" error and is passed over.
     */
    private TFTPPacket receive(DatagramSocket s, InetAddress addr, int clientPort) throws IOException {
        byte[] buf = new byte[TFTPPacket.SEGMENT_SIZE + 4];
        while (true) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            s.receive(dp);
            if (!addr.equals(dp.getAddress()) || clientPort != dp.getPort()) {
                sendError(s, dp.getAddress(), dp.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer ID");
                continue;
            }
            try {
                return TFTPPacket.newTFTPPacket(dp);
            } catch (TFTPPacketException e) {
                log.warn("Bad TFTP packet from " + addr.getHostAddress() + ": " + e.getMessage());
            }
        }
    }

    private static void sendError(DatagramSocket s, InetAddress addr, int clientPort, int code, String msg) {
        try {
            s.send(new TFTPErrorPacket(addr, clientPort, code, msg).newDatagram());
        } catch (IOException e) {
            log.debug("Failed sending TFTP error to " + addr, e);
        }
    }

    /** @return the file of a requested name, or null when it lies outside the root */
    private File resolve(String name) throws IOException {
        File dir = new File(this.root);
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath) ? file : null;
    }

    /** @return the registered address (list) that holds the address, or null */
    private synchronized String keyOf(Map<String, String> registrations, InetAddress addr) {
        String a = addr.getHostAddress();
        Iterator<String> it = registrations.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String[] parts = key.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().equals(a)) {
                    return key;
                }
            }
        }
        return null;
    }

    private synchronized void setProgress(Map<String, Integer> progress, String key, int value) {
        progress.put(key, Integer.valueOf(value));
    }

    /**
     * @param ip the address (list) of the element
     * @param fileName the file it will fetch
     */
    public synchronized void registerDownload(String ip, String fileName) {
        this.downloads.put(ip, fileName);
        this.downloadProgress.remove(ip);
        log.info("TFTP download of " + fileName + " registered for " + ip);
    }

    /**
     * @param ip the address (list) of the element
     * @param fileName the file it will send
     */
    public synchronized void registerUpload(String ip, String fileName) {
        this.uploads.put(ip, fileName);
        this.uploadProgress.remove(ip);
        log.info("TFTP upload of " + fileName + " registered for " + ip);
    }

    public synchronized void unRegisterDownload(String ip) {
        this.downloads.remove(ip);
    }

    public synchronized void unRegisterUpload(String ip) {
        this.uploads.remove(ip);
    }

    /** @return the progress of the element's download: -1 none, 0 to 100, -3 failed */
    public synchronized int getDownloadProgress(String ip) {
        Integer p = this.downloadProgress.get(ip);
        return (p != null) ? p.intValue() : NO_PROGRESS;
    }

    /** @return the progress of the element's upload: -1 none, 0 while running, 100, -3 failed */
    public synchronized int getUploadProgress(String ip) {
        Integer p = this.uploadProgress.get(ip);
        return (p != null) ? p.intValue() : NO_PROGRESS;
    }

    /** Forgets the progress of the element's transfers. */
    public synchronized void clearDownloadProgress(String ip) {
        this.downloadProgress.remove(ip);
        this.uploadProgress.remove(ip);
    }

    /** @param onlyReg true to refuse the requests of addresses without a registration */
    public void setAcceptOnlyRegistered(boolean onlyReg) {
        this.acceptOnlyRegistered = onlyReg;
    }

    /** @return the address elements reach the server at */
    public String getServerIP() {
        if (!ANY_ADDRESS.equals(this.host)) {
            return this.host;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public String getRoot() {
        return this.root;
    }

    public void setTFTPRoot(String root) {
        this.root = root;
    }

    /** @param timeout seconds a reply is waited for */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** @param retries times a packet is sent again */
    public void setRetries(int retries) {
        this.retries = retries;
    }
}
