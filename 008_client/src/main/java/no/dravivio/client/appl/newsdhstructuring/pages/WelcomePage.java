package no.dravivio.client.appl.newsdhstructuring.pages;

/**
 * First page of the SDH Structuring Wizard, shown while the selected object is handed to the
 * workflow (Next stays disabled until then).
 */
public class WelcomePage extends no.dravivio.client.gui.wfwizard.pages.WelcomePage
{
    public WelcomePage()
    {
        super("This wizard will help you change the SDH structure of the selected object.\n\n"
            + "The next steps show its current structure and let you select another one,\n"
            + "then list the cross connects and monitors that the change removes. No changes\n"
            + "will be performed until you press Finish, and you can abort the wizard\n"
            + "at any time by pressing the Cancel button.\n\n" + "Click Next to continue.");
    }

    public String getName()
    {
        return "Welcome to the SDH Structuring Wizard";
    }

    public String getDescription()
    {
        return null;
    }
}
