package no.dravivio.il.cyberons.sim;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.uma.NmServer;
import no.dravivio.test.mgt.StandInNeCraftTest;

import org.junit.Test;

/**
 * The recorder of res/config (profile SimCollectorCraft): the craft logged on to a stand-in
 * AXXEDGE, whose SimCollector reads what the craft knows of the NE and writes it to the values
 * file the simulator adapter replays for the NE's address.
 */
public class SimCollectorJobTest {

    @Test
    public void collectorWritesTheValuesReadFromTheNe() throws Exception {
        String ip = NmServer.freeLoopbackAddress();
        Process ne = StandInNeCraftTest.standInNe("AXXEDGE", "../res/config/sim/127.0.0.2.sim", ip,
            "-Dne.uma.port=17476", "-Dne.uma.connection.port=17423");
        String userHome = System.getProperty("user.home");
        try {
            File home = Files.createTempDirectory("recorder-home").toFile();
            System.setProperty("user.home", home.getPath());
            ApplicationRunner.main(new String[] {"SimCollectorCraft", "-ip", ip, "-user", "admin", "-community", "public"});
            File sim = new File(home, ip + ".local.sim");
            long end = System.currentTimeMillis() + 120000;
            String values = "";
            while (!values.contains("axxEdgeModuleExpectedModule.1(i)=2")) { // the NE's, written when the collector is done
                assertTrue("no values of the NE in " + sim + ": " + values, System.currentTimeMillis() < end);
                Thread.sleep(250);
                values = sim.exists() ? new String(Files.readAllBytes(sim.toPath()), "UTF-8") : "";
            }
        } finally {
            // the recorder's services stopped and the JVM's user.home back, for what runs after
            BaseService recorder = ServiceLocator.getInstance().lookup("ServiceStarter", false);
            if (recorder != null) {
                recorder.shutdown();
            }
            System.setProperty("user.home", userHome);
            ne.destroy();
            ne.waitFor();
        }
    }
}
