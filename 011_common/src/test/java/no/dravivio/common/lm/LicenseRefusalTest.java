package no.dravivio.common.lm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * No licence key is installed: every licence file is refused, so no feature is licensed.
 */
public class LicenseRefusalTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File licFile;

    @BeforeClass
    public static void store() throws Exception {
        File store = tmp.newFolder("license");
        // a file in the store named like a feature, as an installed licence would be
        licFile = new File(store, "AXXTMN_1.1");
        FileOutputStream out = new FileOutputStream(licFile);
        out.write("feature=AXXTMN_1.1;expires=never;nodes=any".getBytes("UTF-8"));
        out.close();
        System.setProperty(SimpleLM.STORE_PROPERTY, store.getPath());
    }

    @AfterClass
    public static void clear() {
        System.clearProperty(SimpleLM.STORE_PROPERTY);
    }

    @Test
    public void storedLicenceFileGivesNoLicence() throws Exception {
        SimpleLM lm = SimpleLM.getInstance();
        assertTrue(lm.listLicenses().isEmpty());
        assertFalse(lm.isLicensed("AXXTMN_1.1"));
        try {
            lm.acquireLicense("AXXTMN_1.1");
            fail("licence acquired");
        } catch (LicensingException e) {
            // refused
        }
        assertFalse(LicenseUtil.acquireLicense("AXXTMN_1.1", null));
    }

    @Test
    public void licenceFileIsRefusedByInstallAndExamine() throws Exception {
        try {
            new LMTool(new java.util.Properties()).installLicenseFile(licFile);
            fail("licence file installed");
        } catch (LicenseManagementException e) {
            // refused
        }
        try {
            LMTool.describeLicenseFile(licFile.getPath());
            fail("licence file described");
        } catch (LicenseManagementException e) {
            // refused
        }
        assertTrue(SimpleLM.getInstance().listLicenses().isEmpty());
    }
}
