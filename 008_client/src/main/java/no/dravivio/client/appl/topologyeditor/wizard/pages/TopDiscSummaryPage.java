/*
 * Supplies the title and description shown on the final summary page of the topology discovery
 * wizard; all other behaviour comes from the summary page base class.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

import no.dravivio.client.gui.wfwizard.pages.SimpleSummaryPage;
import no.dravivio.common.ICleanUp;

/**
 * Concrete Topology Discovery Workflow implementation of Simple Summary Page.
 */
public class TopDiscSummaryPage extends SimpleSummaryPage implements ICleanUp
{
    public String getName()
    {
        return "Completing the Topology Discovery Wizard";
    }

    public String getDescription()
    {
        return "This step lists all the changes that will be performed when you press Finish.";
    }
}
