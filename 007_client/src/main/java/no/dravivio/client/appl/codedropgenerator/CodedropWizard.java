/*
 * Builds the codedrop wizard around one shared generator and one background operation thread. Both
 * are placed in the wizard environment under ATTR_GENERATOR and THREAD, where the pages look them
 * up. initUI creates the welcome text, the page sequence and a separate progress page. finish
 * hands over to the progress page to start zipping, and cleanUp stops the operation thread.
 * getConfig and setConfig carry only the view path through saved configuration.
 */
package no.dravivio.client.appl.codedropgenerator;

import no.dravivio.client.appl.codedropgenerator.pages.ProgressPage;
import no.dravivio.client.appl.codedropgenerator.pages.PropertiesPage;
import no.dravivio.client.appl.codedropgenerator.pages.ReportPage;
import no.dravivio.client.appl.codedropgenerator.pages.ZipPage;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.Env;
import no.dravivio.common.OpThread;
import no.dravivio.common.resource.ResourceService;

public class CodedropWizard extends Wizard {

    public static final String TITLE = "Codedrop Wizard";

    public final static String ATTR_GENERATOR = "generator";
    /**
     * Environment key under which pages find the shared OpThread, which runs their long operations
     * off the event thread.
     */
    public final static String THREAD = "thread";

    private CodedropGenerator gen = new CodedropGenerator();

    private PropertiesPage propertiesPage;
    private ReportPage reportPage;
    private ZipPage zipPage;
    private ProgressPage progressPage;

    private OpThread opThread;

    public CodedropWizard() {
        super(TITLE, null, true);
        setEnv(ATTR_GENERATOR, gen);

        // Created and started in the constructor, before initUI, so it is already running when any
        // page queues work; it is stopped only in cleanUp.
        opThread = new OpThread("CodedropWizard.ReportPage", 1);
        opThread.start();
        setEnv(THREAD, opThread);
    }

    public void initUI() {
        super.initUI();

        setWelcomeText("Codedrop Wizard", "This wizard will guide you through the process of generating a codedrop.\n\n"
            + "The wizard will allow you to search your view for all new and changed files\n"
            + "since last codedrop and generate a ZIP file with all the elements.\n\n\n"
            + "Before you continue, make sure you have checked in all files and have baselined\n"
            + "the VOB with the label that will identify this codedrop.\n\n\n"
            + "Press Next to start the Wizard.");

        setImage(ResourceService.getInstance().getImage("wizard/Deploy.gif"));

        propertiesPage = new PropertiesPage();
        reportPage = new ReportPage();
        zipPage = new ZipPage();
        progressPage = new ProgressPage();

        setPages(new WizardPage[]{propertiesPage, reportPage, zipPage});
        // The progress page is registered apart from the page array, and finish starts its work.
        setProgressPage(progressPage);

        setResizable(true);
        setSize(580, 450);
        setRecallBounds(true);
    }

    protected void finish() {
        super.finish();
        // super.finish runs first; progressPage.finish then queues the ZIP creation on the
        // operation thread.
        progressPage.finish();
    }

    public void cleanUp() {
        super.cleanUp();
        opThread.stop();
    }

    public Env getConfig() {
        final Env env = super.getConfig();

        // Only the view path is written to the saved configuration; the labels are not persisted
        // here.
        env.set(PropertiesPage.ATTR_VIEW, getEnv(PropertiesPage.ATTR_VIEW));

        return env;
    }

    public void setConfig(final Env env) {
        super.setConfig(env);

        setEnv(PropertiesPage.ATTR_VIEW, env.getString(PropertiesPage.ATTR_VIEW));
    }
}
