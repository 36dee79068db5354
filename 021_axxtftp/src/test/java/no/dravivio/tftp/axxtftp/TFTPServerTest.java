package no.dravivio.tftp.axxtftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.dravivio.common.Env;

/**
 * The TFTP server on loopback: files served and taken in blocks of 512 bytes, a silent client
 * given up after the retries, requests refused.
 */
public class TFTPServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private TFTPServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        DatagramSocket probe = new DatagramSocket(0, LOOPBACK);
        port = probe.getLocalPort();
        probe.close();
        Env config = new Env();
        config.set("root", tmp.getRoot().getPath());
        config.set("host", "127.0.0.1");
        config.set("port", Integer.valueOf(port));
        config.set("timeout", Integer.valueOf(1));
        config.set("retries", Integer.valueOf(1));
        server = new TFTPServer(config);
        assertTrue(server.isAlive());
    }

    @After
    public void stopServer() {
        server.cleanUp();
        assertTrue(server.waitForShutdown(5));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /** @return the progress, once it is the one expected or after 4 s */
    private int progressAfterWait(boolean download, String ip, int expected) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            int p = download ? server.getDownloadProgress(ip) : server.getUploadProgress(ip);
            if (p == expected) {
                return p;
            }
            Thread.sleep(100);
        }
        return download ? server.getDownloadProgress(ip) : server.getUploadProgress(ip);
    }

    @Test
    public void servesAndTakesFilesOfSeveralBlocks() throws Exception {
        // 1024 bytes end with an empty block (3), 1300 bytes with a short one.
        File nr = tmp.newFolder("NR");
        Files.write(new File(nr, "sw.bin").toPath(), bytes(1024));
        server.registerDownload("127.0.0.1", "NR/sw.bin");

        TFTPClient client = new TFTPClient();
        client.open();
        try {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            client.receiveFile("NR/sw.bin", TFTP.BINARY_MODE, got, LOOPBACK, port);
            assertArrayEquals(bytes(1024), got.toByteArray());
            // The server counts the download done once the last block is acknowledged.
            assertEquals(100, progressAfterWait(true, "127.0.0.1", 100));

            server.registerUpload("10.0.0.9,127.0.0.1", "CDB/site.X.cdb");
            client.sendFile("CDB/site.X.cdb", TFTP.BINARY_MODE, new ByteArrayInputStream(bytes(1300)), LOOPBACK, port);
        } finally {
            client.close();
        }
        File stored = new File(tmp.getRoot(), "CDB/site.X.cdb");
        assertEquals(100, progressAfterWait(false, "10.0.0.9,127.0.0.1", 100));
        assertArrayEquals(bytes(1300), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void silentClientIsGivenUpAfterRetries() throws Exception {
        Files.write(new File(tmp.getRoot(), "big.bin").toPath(), bytes(2000));
        server.registerDownload("127.0.0.1", "big.bin");
        DatagramSocket s = new DatagramSocket(0, LOOPBACK);
        try {
            s.setSoTimeout(5000);
            s.send(new TFTPReadRequestPacket(LOOPBACK, port, "big.bin", TFTP.BINARY_MODE).newDatagram());
            // Block 1 comes, and once again after the timeout; then the server gives up.
            for (int i = 0; i < 2; i++) {
                DatagramPacket dp = new DatagramPacket(new byte[600], 600);
                s.receive(dp);
                assertEquals(1, ((TFTPDataPacket) TFTPPacket.newTFTPPacket(dp)).getBlockNumber());
            }
        } finally {
            s.close();
        }
        assertEquals(TFTPServer.FAILED, progressAfterWait(true, "127.0.0.1", TFTPServer.FAILED));
    }

    @Test
    public void refusesUnregisteredAndOutsideRoot() throws Exception {
        Files.write(new File(tmp.getRoot(), "a.bin").toPath(), bytes(10));
        TFTPClient client = new TFTPClient();
        client.open();
        try {
            assertRefused(client, "../a.bin");
            server.setAcceptOnlyRegistered(true);
            assertRefused(client, "a.bin");
        } finally {
            client.close();
        }
    }

    private void assertRefused(TFTPClient client, String name) {
        try {
            client.receiveFile(name, TFTP.BINARY_MODE, new ByteArrayOutputStream(), LOOPBACK, port);
            fail(name + " served");
        } catch (IOException expected) {
            // the server answered with an error packet
        }
    }
}
