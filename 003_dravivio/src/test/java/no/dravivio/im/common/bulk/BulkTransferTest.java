package no.dravivio.im.common.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;

import no.dravivio.mgt.RID;

import org.junit.Test;

/**
 * A bulk transfer job takes what an NE sends on the server's port (a name ending ".gz" for zlib
 * data, then packets each answered by their number), and the topology document sent is read.
 */
public class BulkTransferTest {

    private static final String TOPOLOGY = "<topodoc><topohead><neid ip=\"127.0.0.1\"/></topohead>"
        + "<nodedata><nodehead><router ip=\"127.0.0.1\"/><node id=\"1\"/></nodehead>"
        + "<mngrport addr=\"127.0.0.1\" mask=\"255.0.0.0\"/>"
        + "<sdhport peerid=\"2\" myslot=\"1\" myport=\"2\" peerslot=\"3\" peerport=\"1\" linkcaps=\"STM-1\" linkflags=\"0\" prottype=\"none\"/>"
        + "<sdhport peerid=\"3\" myslot=\"1\" myport=\"1\" peerslot=\"1\" peerport=\"1\" linkcaps=\"10G\" linkflags=\"0\" prottype=\"none\"/>"
        + "</nodedata><topofoot/></topodoc>";

    @Test
    public void compressedTopologySentInPacketsIsReceivedAndRead() throws Exception {
        final byte[] zlib = deflate(TOPOLOGY.getBytes("UTF-8"));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final int port = server.getLocalPort();
            BulkTransferJob job = new BulkTransferJob(port, new String[] {"127.0.0.1"});
            Thread ne = new Thread() {
                public void run() {
                    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        OutputStream out = s.getOutputStream();
                        byte[] number = new byte[4];
                        in.readFully(number);
                        out.write("topology.xml.gz".getBytes("UTF-8"));
                        for (int off = 0; off < zlib.length; off += 50) {
                            in.readFully(number);
                            out.write(zlib, off, Math.min(50, zlib.length - off));
                        }
                        in.readFully(number);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            ne.start();
            job.activate(server.accept());
            ne.join(10000);
            for (int i = 0; i < 100 && !job.isFinished(); i++) {
                Thread.sleep(100);
            }
            assertTrue(job.isFinished());
            assertEquals(TOPOLOGY, job.getData());

            TopologyTable table = new TopologyTable(new ByteArrayInputStream(job.getData().getBytes("UTF-8")), new RID("127.0.0.1"));
            assertEquals(1, table.getNodes().length);
            TopologyNode node = table.getNodes()[0];
            assertEquals("127.0.0.1", node.getRouterIp());
            // the 10G port is left out
            assertEquals(1, node.getSdhPorts().length);
            SdhPort link = node.getSdhPort(1, 2);
            assertEquals("2", link.getPeerId());
            assertEquals(Integer.valueOf(3), link.getPeerSlot());
        }
    }

    @Test
    public void nodeWithItsSdhPortsIsSerialized() throws Exception {
        TopologyTable table = new TopologyTable(new ByteArrayInputStream(TOPOLOGY.getBytes("UTF-8")), new RID("127.0.0.1"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(table.getNodes()[0]);
        }
        TopologyNode node = (TopologyNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("2", node.getSdhPort(1, 2).getPeerId());
    }

    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }
}
