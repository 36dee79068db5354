package no.dravivio.client.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.il.uma.NmServer;
import no.dravivio.mgt.MOID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OMS actions of the craft desktop (application "OMS", part 008) against a stand-in OMS846
 * (res/config/sim/127.0.0.4.sim: STM-1 ports 1.1, 1.2, 2.1, 2.2), run by their command strings.
 */
public class OmsActionsJobsTest {

    private static final String IP = "127.0.0.54";
    private static final MOID PORT = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", new no.dravivio.mgt.RID(IP));
    private static final MOID MSP = new MOID("no.dravivio.im.AXXEDGE.sdh.MSP", "msp:1.1", new no.dravivio.mgt.RID(IP));
    /** Row 1.1 of the NE's MSP table (oms846SdhProtMspEntry). */
    private static final String MSP_ROW = "1.3.6.1.4.1.193.159.1.1.2.3.4.1.%d.1.1";

    @BeforeClass
    public static void startDesktop() throws Exception {
        CraftDesktop.start("OMS846", "../res/config/sim/127.0.0.4.sim", IP);
    }

    /**
     * OMS.MSP makes the MSP of an SDH port; the port chosen to protect it (in the same slot) makes
     * its row on the NE, and the working port itself is refused.
     */
    @Test
    public void mspOfAnSdhPortIsMadeAndProtectedOnTheNe() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CommandManager.getInstance().execute("OMS.MSP(command:create,moid:'" + PORT + "')",
                    ApplicationManager.getInstance());
            }
        });
        MgtUtil mgt = MgtUtil.getInstance();
        AxxStringEnum protection = (AxxStringEnum) mgt.getAttribute(MSP, "ProtectionSlotAndPort");
        assertEquals("0.0", protection.getValue());
        assertTrue(((AxxStringEnumConstraint) protection.getDynamicConstraint()).containsValue("1.2"));
        try {
            mgt.setAttributes(MSP, Collections.<String, Object>singletonMap("ProtectionSlotAndPort", new AxxStringEnum("1.1", "ProtectionSlotAndPort")));
            fail("the working port protects itself");
        } catch (Exception e) {
            assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("Working slot/port is equal"));
        }
        assertEquals(null, NmServer.neGet(IP, String.format(MSP_ROW, 5)));

        mgt.setAttributes(MSP, Collections.<String, Object>singletonMap("ProtectionSlotAndPort", new AxxStringEnum("1.2", "ProtectionSlotAndPort")));
        assertEquals(1, NmServer.neGet(IP, String.format(MSP_ROW, 5)).toInt()); // active
        assertEquals(2, NmServer.neGet(IP, String.format(MSP_ROW, 4)).toInt());
        // read as the viewer shows it (all attributes: the MSP's getAttributes joins the NE's protection
        // slot and port; its choices now leave out 1.2, which the NE marks as protection port)
        assertEquals("1.2", String.valueOf(mgt.getAttributes(MSP).get("ProtectionSlotAndPort")));
    }
}
