package no.dravivio.client.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.swing.JTable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jeans.trayicon.WindowsTrayIcon;

import no.dravivio.client.gui.IStatus;
import no.dravivio.client.gui.table.AxxSeverityRenderer;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.il.cyberons.trapdist.TrapDistr;
import no.dravivio.il.cyberons.trapdist.UdpPortData;
import no.dravivio.il.cyberons.trapdist.UdpTrapInputPort;
import no.dravivio.mgt.notification.Severity;

/**
 * The starts of the AXXTMN system (its logon needs the licence AXXTMN_1.1, which no store here
 * has) and the trap distributor's tray icon, which shows the distributor's state.
 */
public class StartupToolsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void emptyLicenceStore() throws Exception {
        System.setProperty(SimpleLM.STORE_PROPERTY, tmp.newFolder("license").getPath());
    }

    @After
    public void hideTrayIcons() {
        WindowsTrayIcon.cleanUp();
    }

    @Test
    public void axxtmnLogonIsRefusedWithoutItsLicence() throws Exception {
        AXXTMN startup = new AXXTMN();
        startup.desktopId = "AXXTMN";
        final int[] progress = {0};
        IStatus status = new IStatus() {
            public void setStatus(Object id, Object value) {
            }

            public void setStatusProgress(int value) {
                progress[0] = value;
            }

            public void setStatusText(String text) {
            }

            public void setStatusText(String text, int mode) {
            }
        };
        try {
            startup.logon("admin", "admin", status);
            fail("logged on without a licence");
        } catch (AxxRuntimeException e) {
            assertTrue(e.getMsg().getMsg(), e.getMsg().getMsg().startsWith("You must have a license."));
        }
        // stopped at the licence: the services of the session were not started
        assertEquals(25, progress[0]);
    }

    /** "Show log" of a refused AXXTMN logon: the log viewer draws its severities without a server. */
    @Test(timeout = 30000)
    public void logSeverityIsColouredBeforeALogon() throws Exception {
        Component cell = new AxxSeverityRenderer().getTableCellRendererComponent(new JTable(1, 1),
            Severity.SEVERITY_CRITICAL, false, false, 0, 0);
        assertEquals(Color.red, cell.getBackground());
    }

    @Test
    public void trayIconShowsTheDistributorsState() throws Exception {
        if (ApplicationRunner.getCurrentProfile() == null) {
            ServiceStarter.create(null, "TrapDistributor");
        }
        final UdpPortData port = new UdpPortData(16299, 1, true);
        port.put(UdpTrapInputPort.TRAPS_RECEIVED, Long.valueOf(3));
        Object distr = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {TrapDistr.class, BaseService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getStatus":
                    return Collections.singletonList(port);
                case "isReady":
                    return Boolean.TRUE;
                default:
                    return null;
                }
            });
        ServiceLocator.getInstance().bind("TrapDistributor", (BaseService) distr);

        TrapdistrTrayIcon icon = new TrapdistrTrayIcon();
        icon.setStatus(2);
        icon.run();
        Field f = AbstractTrayIcon.class.getDeclaredField("trayIcon");
        f.setAccessible(true);
        WindowsTrayIcon tray = (WindowsTrayIcon) f.get(icon);
        assertTrue(tray.getToolTipText(), tray.getToolTipText().endsWith("\n port 16299: 3 traps"));
        icon.setStatus(3);
        assertTrue(tray.getToolTipText(), tray.getToolTipText().endsWith(" (failed!)"));
    }
}
