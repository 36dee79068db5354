package no.dravivio.il.cyberons.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NMServer of res/config with the profile property "snmpsim" naming an AXXEDGE's address: the
 * server reads and sets that NE through the SimAdapter, from res/config/sim/127.0.0.2.sim and the
 * user's 127.0.0.2.local.sim, with no NE answering.
 */
public class SimulatorJobsTest {

    private static final String IP = "127.0.0.2";
    private static final RID RID = new RID(IP);
    private static ManagementServer ms;

    @BeforeClass
    public static void start() throws Exception {
        NmServer.edit("services.xml", "<profile name=\"NMServer\" extends=\"Server\">",
            "<profile name=\"NMServer\" extends=\"Server\"><property name=\"snmpsim\" value=\"" + IP + "\"/>");
        ms = NmServer.start(IP);
        try {
            NmServer.ne(IP, "quit"); // no stand-in: only the simulator answers
        } catch (IOException gone) {
            // it could not serve at this address
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        NmServer.stop();
    }

    @Test
    public void readsAndSetsRunThroughTheSimulatorFiles() throws Exception {
        MOID root = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", RID);
        assertEquals("edge-1", ms.getAttribute(root, "NativeName"));
        MOID slot1 = new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:1", RID);
        assertEquals(2, ((AxxEnum) ms.getAttribute(slot1, "ExpectedModule")).value());

        ms.setAttribute(slot1, new Attribute("ExpectedModule", new AxxEnum(7, "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModule")));
        assertEquals(7, ((AxxEnum) ms.getAttribute(slot1, "ExpectedModule")).value());
        String local = new String(Files.readAllBytes(new File(NmServer.home(), IP + ".local.sim").toPath()), "UTF-8");
        assertTrue(local, local.contains("axxEdgeModuleExpectedModule.1(i)=7"));
    }
}
