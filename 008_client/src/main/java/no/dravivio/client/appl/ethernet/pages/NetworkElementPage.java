package no.dravivio.client.appl.ethernet.pages;

/**
 * Same-named subclass of the generic page for the Ethernet service workflow (ESC).
 */
public class NetworkElementPage extends no.dravivio.client.gui.wfwizard.pages.NetworkElementPage {

    public NetworkElementPage() {
        // the NEs with the feature "ethernetserviceswiz" (the workflow id would give "escwiz")
        super("ethernetservices");
        setConfigurationTitle("Current Ethernet Service Configuration");
    }
}
