package no.dravivio.client.appl.ethernet.pages;

/**
 * Ethernet service variant of the standard summary page.
 */
public class SummaryPage extends no.dravivio.client.gui.wfwizard.pages.SummaryPage
{
}
