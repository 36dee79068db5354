package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.il.cyberons.trapdist.TrapDistr;
import no.dravivio.il.snmp.TrapEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trap distributor (profile TrapDistributor of res/config, a process of its own) receives the
 * traps of a stand-in AXXEDGE; the server's TrapReceiver (SnmpFactory with SNMP.TrapDistr=true, in
 * this process) subscribes to it over RMI instead of binding a trap port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrapDistributorJobTest {

    private static int trapPort;
    private static int rmiPort;
    private static Process distributor;
    private static SnmpAdapterFactory factory;
    private static StandInNe ne;

    @BeforeClass
    public static void start() throws Exception {
        // the distributor calls its subscribers back on this machine
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        try (DatagramSocket probe = new DatagramSocket(0); ServerSocket rmi = new ServerSocket(0)) {
            trapPort = probe.getLocalPort();
            rmiPort = rmi.getLocalPort();
        }
        File log = File.createTempFile("trapdistributor", ".log");
        log.deleteOnExit();
        distributor = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Djava.rmi.server.hostname=127.0.0.1", "no.dravivio.common.as.ApplicationRunner", "TrapDistributor",
            "-SNMP.trapPort", String.valueOf(trapPort), "-SNMP.TrapDistributor.port", String.valueOf(rmiPort))
            .redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Application \"TrapDistributor\" is ready")) {
            assertTrue("distributor ended, see " + log, distributor.isAlive());
            assertTrue("distributor not ready, see " + log, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }

        int ownPort;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            ownPort = probe.getLocalPort();
        }
        factory = SnmpServices.start("SNMP.trapPort", String.valueOf(ownPort), "SNMP.TrapDistr", "true",
            "SNMP.TrapDistributor.port", String.valueOf(rmiPort));
        ne = new StandInNe("AXXEDGE", "127.0.0.2.sim", trapPort).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ne != null) {
            ne.stop();
        }
        if (distributor != null) {
            distributor.destroy();
            distributor.waitFor();
        }
    }

    @Test
    public void trapsReachTheServerThroughTheDistributor() throws Exception {
        // the receiver listens on the distributor's port, not on one of its own
        assertEquals(Collections.singleton(Integer.valueOf(trapPort)), TrapReceiver.getInstance().getUdpPorts());

        BlockingQueue<Object> traps = new LinkedBlockingQueue<Object>();
        SnmpServices.adapter(factory, ne.ip, "public").addTrapListener(SnmpServices.listener(traps));
        ne.command("trap v1 axxEdgeTraps 6 2 axxEdgeTrapAlarmSeverity.0=6");
        TrapEvent e = (TrapEvent) traps.poll(10, TimeUnit.SECONDS);
        assertNotNull("no trap", e);
        assertEquals("axxEdgeTraps", e.getTrap().getEnterprise());
        assertEquals(2, e.getTrap().getSpecificTrapType());
        assertEquals(Integer.valueOf(6), e.getTrap().getVariableValue("axxEdgeTrapAlarmSeverity"));
    }

    @Test
    public void whenShutDownTheDistributorsProgramEnds() throws Exception {
        // as the tray icon's Shutdown does; the reply may be lost as the program ends
        try {
            ((TrapDistr) LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("trapdistr")).shutdown();
        } catch (RemoteException e) {
            // the program ended first
        }
        assertTrue("distributor still running", distributor.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, distributor.exitValue());
    }
}
