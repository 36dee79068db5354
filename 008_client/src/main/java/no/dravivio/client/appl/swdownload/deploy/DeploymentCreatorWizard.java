package no.dravivio.client.appl.swdownload.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.dravivio.client.appl.swdownload.wizard.FileSelectionPage;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.resource.ResourceService;

/**
 * The deployment creator: makes a software bundle of a file for the package installer, a zip
 * file "&lt;name&gt;-&lt;version&gt;.zip" beside the file holding it and "bundle.properties" (Name,
 * Version, Description, Date).
 */
public class DeploymentCreatorWizard extends Wizard {
    private static final long serialVersionUID = 1L;

    public static final String TITLE = "Deployment Creator";

    /** Name of the description in a bundle. */
    public static final String BUNDLE_PROPERTIES = "bundle.properties";

    private final FileSelectionPage fileSelectionPage = new FileSelectionPage();
    private final BundleInfoPage bundleInfoPage = new BundleInfoPage();
    private final DCSummaryPage summaryPage = new DCSummaryPage("Summary",
        "A bundle of the %FileType% '%Name%' will be made",
        "The bundle %Name% %Version% will be made.\n\nPress Finish to make it.", this);

    public DeploymentCreatorWizard() {
        super(TITLE, null, true);
    }

    public void initUI() {
        super.initUI();
        setWelcomeText("Welcome to the " + TITLE, "This wizard makes a software bundle of a file, "
            + "for installation with the package installer.\n\nClick Next to continue.");
        setImage(ResourceService.getInstance().getImage("wizard/Deploy.gif"));
        setPages(new WizardPage[] {fileSelectionPage, bundleInfoPage, summaryPage});
    }

    protected void finish() {
        File file = new File(fileSelectionPage.getFileName());
        File bundle = new File(file.getParentFile(),
                bundleInfoPage.getBundleName() + "-" + bundleInfoPage.getVersion() + ".zip");
        try {
            writeBundle(bundle, file, bundleInfoPage.getBundleName(), bundleInfoPage.getVersion(),
                    bundleInfoPage.getBundleDescription());
            showMessageDialog("The bundle " + bundle.getAbsolutePath() + " is made.");
            super.finish();
        } catch (IOException e) {
            log.error("Unable to make the bundle " + bundle, e);
            showErrorDialog("Unable to make the bundle: " + e.getMessage());
            getFinishButton().setEnabled(true);
        }
    }

    /**
     * Writes a bundle: the file and its description.
     */
    public static void writeBundle(File bundle, File file, String name, String version,
            String description) throws IOException {
        Properties p = new Properties();
        p.setProperty("Name", name);
        p.setProperty("Version", version);
        p.setProperty("Description", description != null ? description : "");
        p.setProperty("Date", String.valueOf(new Date().getTime()));
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle));
        try {
            zip.putNextEntry(new ZipEntry(BUNDLE_PROPERTIES));
            p.store(zip, "Software bundle");
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    zip.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            zip.closeEntry();
        } finally {
            zip.close();
        }
    }
}
