/*
 * Opens the commissioning wizard: it supplies its title and description and fills the inherited
 * network element list with the "COM" key.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;

import no.dravivio.client.gui.wfwizard.pages.WelcomeNeListPage;

public class WelcomePage extends WelcomeNeListPage {
  public String getTitle() {
    return "Welcome to the Commissioning Wizard";
  }

  public String getDescription() {
    return "The Commissioning Wizard will guide you through the initial setup of a network element in the network. No changes are made to the network element until the configuration is explicitly committed in the last step of this wizard, unless otherwise is stated in a step.";
  }

  /**
   * Passes the fixed key "COM" to the inherited getNeList(String), which builds the list this page
   * shows.
   */
  protected Component getNeList() {
    return getNeList("COM");
  }
}
