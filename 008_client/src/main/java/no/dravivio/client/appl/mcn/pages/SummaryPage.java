package no.dravivio.client.appl.mcn.pages;

/**
 * MCN variant of the standard summary page.
 */
public class SummaryPage extends no.dravivio.client.gui.wfwizard.pages.SummaryPage
{
}
