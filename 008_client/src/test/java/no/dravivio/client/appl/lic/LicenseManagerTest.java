package no.dravivio.client.appl.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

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
}
