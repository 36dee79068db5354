package no.dravivio.client.appl.swdownload.dlwizard;

import java.text.ParseException;

import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.resource.ResourceService;

/**
 * Downloads a file of the software repository to a download module of an NE: the module
 * (step 0), the file ({@link RepositoryPage}, step 1) and the options the NE offers for it
 * ({@link DownloadOptionsPage}, step 2; entering it initialises the download on the server,
 * going back cancels that). Finish starts the download; its status is shown in the software
 * download window.
 */
public class DownloadWizard extends Wizard {
    private static final long serialVersionUID = 1L;

    public static final String TITLE = "Download Wizard";

    private final SoftwareDownload app;
    private final DownloadModuleId module;
    private final AppThread thread = new AppThread(TITLE, 1);
    private final DownloadOptionsPage optionsPage = new DownloadOptionsPage();

    /** The download initialised on the server, or null. */
    private DownloadDataSet dataSet;

    public DownloadWizard(SoftwareDownload app, DownloadModuleId module) {
        super(TITLE, app, true);
        this.app = app;
        this.module = module;
    }

    public void initUI() {
        super.initUI();
        thread.start();
        setEnv("SWDownloadMBean", app.getSWDownloadMBean());
        setEnv("DownloadModuleId", module);
        setEnv("thread", thread);
        setWelcomeText("Welcome to the " + TITLE, "This wizard downloads a file of the software "
            + "repository to " + module.getName() + " of the network element.\n\nClick Next to continue.");
        setImage(ResourceService.getInstance().getImage("wizard/Install.gif"));
        setPages(new WizardPage[] {new ModulePage(), new RepositoryPage(), optionsPage});
        setSize(600, 420);
    }

    /**
     * Initialises the download of the entry chosen on the server: the data set names the
     * options the NE offers.
     *
     * @return the data set, or null when it failed
     */
    DownloadDataSet initDownload(SoftwareEntry entry) {
        SWDownloadMBean swdl = app.getSWDownloadMBean();
        dataSet = swdl.initDownload(module, entry);
        return dataSet;
    }

    /**
     * Cancels the download initialised, if any.
     */
    public void cancelInit() {
        if (dataSet != null) {
            try {
                app.getSWDownloadMBean().cancelDownload(module,
                        (SoftwareEntry) dataSet.get("SoftwareEntry"));
            } catch (Exception e) {
                log.warn("Unable to cancel the initialised download", e);
            }
            dataSet = null;
        }
    }

    protected void finish() {
        DownloadDataSet set = dataSet;
        if (set == null) {
            showErrorDialog("No download is initialised.");
            return;
        }
        try {
            optionsPage.fill(set);
        } catch (ParseException e) {
            showErrorDialog("A time must be given as " + DownloadOptionsPage.TIME_FORMAT + ".");
            getFinishButton().setEnabled(true);
            return;
        }
        super.finish();
        try {
            if (!app.getSWDownloadMBean().startDownload(set)) {
                showErrorDialog("The network element refused the download.");
            }
        } catch (Exception e) {
            log.error("Unable to start the download", e);
            showErrorDialog("Unable to start the download: " + e.getMessage());
        }
        dataSet = null;
    }

    protected void cancel() {
        cancelInit();
        super.cancel();
    }

    public void cleanUp() {
        thread.endThread();
        super.cleanUp();
    }

    /**
     * Step 0: the NE and module downloaded to.
     */
    private class ModulePage extends WizardPage {
        private static final long serialVersionUID = 1L;

        ModulePage() {
            super("Destination", "The software is downloaded to " + module.getName() + " ("
                + module.getTypeString() + ") of " + module.getNe() + ".");
        }
    }
}
