/*
 * Gives the generic wizard summary page a name in this package; it adds no behavior.
 */
package no.dravivio.client.appl.commissioning.pages;

public class SummaryPage extends no.dravivio.client.gui.wfwizard.pages.SummaryPage {
}
