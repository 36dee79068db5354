/*
 * Commissioning variant of the shared network element page, constructed with "COM".
 */
package no.dravivio.client.appl.commissioning.pages;

public class NetworkElementPage extends
	no.dravivio.client.gui.wfwizard.pages.NetworkElementPage
{
	public NetworkElementPage()
	{
		super("COM");
	}
}
