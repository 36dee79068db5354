package no.dravivio.client.appl.dbbrowser.wizard.pages;

/**
 * Welcome page for the remote publishing wizard.
 */
public class WelcomePage extends no.dravivio.client.gui.wfwizard.pages.WelcomePage {

    // The title of the wizard
    public final static String TITLE = "Remote Publishing Wizard";

    // The description of the page
    private final static String WELCOME_MESSAGE =
            "This wizard lets you publish data from your client to the server.\n" +
        "The next steps let you choose the type of data you want to publish.\n\n" +
        "No changes will be performed until you press 'Finish' and you can" +
        " abort the wizard at any given time by pressing the 'Cancel' button." +
        "\n\nClick 'Next' to continue.";

    /**
     * Default constructor
     */
    public WelcomePage() {
        // The superclass shows this text as the page body.
        super(WELCOME_MESSAGE);
    }


    /**
     * Returns a human and localized title of the page.
     *
     * @return a human and localized title of the page
     */
    public String getName() {
        // Visible page title.
        return "Welcome to the Remote Publishing Wizard";
    }

    /**
     * Returns the identifier of this page.
     *
     * @return a string identifying the page
     */
    public String getId() {
        // Identifier other pages and the wizard use to refer to this page.
        return "WELCOME";
    }

    /**
     * Returns the description of the page.
     *
     * @return null
     */
    public String getDescription() {
        // No description is shown for this page.
        return null;
    }
}
