/*
 * Reuses the generic network element page of the same name with the argument MCN and its own
 * configuration title.
 */
package no.dravivio.client.appl.mcn.pages;

public class NetworkElementPage extends no.dravivio.client.gui.wfwizard.pages.NetworkElementPage {

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public NetworkElementPage() {
        super("MCN");
        setConfigurationTitle("Current MCN Configuration");
    }
}
