package no.dravivio.client.appl.ethernet.pages;

import no.dravivio.client.gui.wfwizard.pages.WelcomeNeListPage;

/**
 * First wizard page; it lists the network elements with the feature "ethernetserviceswiz".
 */
public class WelcomePage extends WelcomeNeListPage {
    public String getTitle() {
        return "Welcome to the Ethernet Service Wizard";
    }

    public String getDescription() {
        return "The Ethernet Service Wizard will guide you through the creation of a UNI on a network element. No changes are made to the network element until the configuration is explicitly committed in the last step of this wizard.";
    }

    protected java.awt.Component getNeList() {
        return super.getNeList("ethernetservices");
    }
}
