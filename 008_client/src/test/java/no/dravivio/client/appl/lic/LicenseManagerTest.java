package no.dravivio.client.appl.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.dravivio.client.appl.CraftDesktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.il.uma.NmServer;

/**
 * The licence manager's local destination: it lists no licence, and a licence file made here is
 * refused (no key exists), so still none is listed.
 */
public class LicenseManagerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private LicenseWizard wizard;

    /** As the licence manager starts: images, and the local store (here an empty folder). */
    @BeforeClass
    public static void setUp() throws Exception {
        ResourceService.create();
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        System.setProperty(SimpleLM.STORE_PROPERTY, tmp.newFolder("license").getPath());
    }

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    @Test
    public void localStoreListsNoneAndRefusesAMadeLicence() throws Exception {
        wizard = new LicenseWizard("Install license", null, false);
        wizard.initUI();
        CurrentLicensePage page = (CurrentLicensePage) wizard.getPages()[1];
        page.pageWillBecomeVisible(1);
        assertEquals(0, page.getLicensePanel().getLicenseCount());

        ILM lm = wizard.getCurrentLm();
        boolean added;
        try {
            added = lm.addLicenses("feature=AXXTMN_1.1;expires=never;nodes=any".getBytes("UTF-8"));
        } catch (LicenseManagementException e) {
            added = false;
        }
        assertFalse(added);
        assertTrue(lm.listLicenses().isEmpty());
        assertFalse(lm.isLicensed("AXXTMN_1.1"));
    }

    /**
     * The remote destination: the licence manager (profile LicenseManager) logs on to a running
     * server (no licence installed) and lists the licences of the server's LicenseManager, none;
     * a licence file made here is refused there too.
     */
    @Test
    public void remoteServerListsNoneAndRefusesAMadeLicence() throws Exception {
        NmServer.start();
        try {
            ApplicationRunner.main(new String[] {"LicenseManager"});
            CraftDesktop.await("the licence wizard", 60, new CraftDesktop.Condition() {
                public boolean holds() {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && DesktopWindow.getDesktopWindow(w) instanceof LicenseWizard) {
                            wizard = (LicenseWizard) DesktopWindow.getDesktopWindow(w);
                        }
                    }
                    return wizard != null;
                }
            });
            final LoginPage login = (LoginPage) wizard.getPages()[0];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    wizard.getNextButton().doClick();
                    for (Component c : login.getComponents()) {
                        if (c instanceof JRadioButton && "Remote".equals(((JRadioButton) c).getText())) {
                            ((JRadioButton) c).doClick();
                        }
                    }
                    // server, user and password, then Log on
                    Component[] fields = CraftDesktop.find(login, LoginPanel.class).getComponents();
                    ((JTextField) fields[1]).setText("127.0.0.1:" + NmServer.port());
                    ((JTextField) fields[3]).setText("admin");
                    ((JTextField) fields[5]).setText("admin");
                    ((JButton) fields[6]).doClick();
                }
            });
            CraftDesktop.await("the log on", 60, new CraftDesktop.Condition() {
                public boolean holds() {
                    return wizard.getNextButton().isEnabled();
                }
            });
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    wizard.getNextButton().doClick();
                }
            });
            CurrentLicensePage page = (CurrentLicensePage) wizard.getPages()[1];
            assertEquals(0, page.getLicensePanel().getLicenseCount());
            ILM server = wizard.getCurrentLm();
            assertTrue(server.listLicenses().isEmpty());
            try {
                server.addLicenses("feature=NMServer_3.0;expires=never;nodes=any".getBytes("UTF-8"));
                fail("a licence made here was added");
            } catch (LicenseManagementException refused) {
                assertFalse(server.isLicensed("NMServer_3.0"));
            }
        } finally {
            NmServer.stop();
        }
    }
}
