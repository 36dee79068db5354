package no.dravivio.il.cyberons.sim;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import no.dravivio.il.uma.NmServer;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The NMServer of res/config with the SimCollector service: once the server has loaded a stand-in
 * AXXEDGE, the collector reads what the server knows of it and writes it to a simulator file.
 */
public class SimCollectorJobTest {

    @AfterClass
    public static void stop() throws Exception {
        NmServer.stop();
    }

    @Test
    public void collectorWritesTheValuesReadFromTheNe() throws Exception {
        String clientMgt = "<service name=\"ClientMgtService\" class=\"no.dravivio.mgt.server.ClientMgtService\"";
        NmServer.edit("services.xml", clientMgt, "<service name=\"SimCollector\" class=\"" + SimCollector.class.getName()
            + "\" depends=\"ManagementServer, SnmpFactory\"/>" + clientMgt);
        NmServer.start(NmServer.freeLoopbackAddress());
        long end = System.currentTimeMillis() + 60000;
        while (!NmServer.log().contains("Finished!")) { // the collector is done
            assertTrue("collector not done, see " + NmServer.home().getParent(), System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
        // the collector's adapter has no NE: its file is named after no address
        String sim = new String(Files.readAllBytes(new File(NmServer.home(), "null.local.sim").toPath()), "UTF-8");
        assertTrue(sim, sim.contains("axxEdgeModuleExpectedModule.1(i)=2"));
    }
}
