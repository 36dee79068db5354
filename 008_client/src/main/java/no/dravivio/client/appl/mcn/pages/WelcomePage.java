/*
 * Gives the first page of the MCN wizard its title and description, and builds its network element
 * list by passing "MCN" to the superclass getNeList.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;

import no.dravivio.client.gui.wfwizard.pages.WelcomeNeListPage;

public class WelcomePage extends WelcomeNeListPage {
    public String getTitle() {
        return "Welcome to the MCN Wizard";
    }

    public String getDescription() {
        return "The Management Communication Network (MCN) Wizard will guide you through the management configuration of a network element. No changes are made to the network element until the configuration is explicitly committed in the last step of this wizard.";
    }

    protected java.awt.Component getNeList() {
        return super.getNeList("MCN");
    }

}
