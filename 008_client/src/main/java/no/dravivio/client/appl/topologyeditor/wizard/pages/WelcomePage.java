/*
 * Supplies the fixed text of the discovery wizard's opening page: the intro passed to the base
 * welcome page, a title, and a null description.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

/**
 * Concrete Topology Discovery Wizard implementation of Welcome Page.
 */

public class WelcomePage extends no.dravivio.client.gui.wfwizard.pages.WelcomePage
{
    public WelcomePage()
    {
        // The newline sequences split the intro into paragraphs and short lines for the base page
        // to show.
        super("This wizard will help you discover topological links in the network.\n\n"
            + "The next steps will let you select the scope of discovery and then list\n"
            + "the resulting links that you can add to the topology. No changes\n"
            + "will be performed until you press Finish, and you can abort the wizard\n"
            + "at any time by pressing the Cancel button.\n\n" + "Click Next to continue.");
    }

    public String getName()
    {
        return "Welcome to the Topology Discovery Wizard";
    }

    public String getDescription()
    {
        return null;
    }
}
