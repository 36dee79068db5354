/*
 * Informational wizard page with no inputs: it supplies the id, name, icons and a description
 * telling the user that IP un-numbered setup must be done in the Management Tree.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;

import javax.swing.Icon;

import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.resource.ResourceService;

public class IPUnNumberedPage extends WorkflowPage {

  @Override
  public String getId() {
    return "IP_UNNUMBERED";
  }

  @Override
  public Icon getIcon() {
    return ResourceService.getInstance().getImage("48x48/IPUnnumbered.gif");
  }

  @Override
  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("16x16/IPUnnumbered.gif");
  }

  @Override
  public String getName() {
    return "IP Un-numbered";
  }

  @Override
  public String getDescription() {

    return "This network element is pre-configured for IP un-numbered in the MCN. IP un-numbered setup is not supported by the Management Wizard. Please use the Management Tree for configuration.\n" +
           "\n" +
           "MCN setup parameters are available through the 'managementInterfaces' object in the Management Tree.\n" +
           "\n" +
           "To pre-configure the network element for other management network modes such as OSI, IP numbered or IP Broadcast, please see the network element manual for details on management pre-configuration.";
  }

  @Override
  public Component getComponent() {
    // Only the superclass call runs, once, while panel is null. Nothing is added after it, so this
    // page places no controls of its own.
    if (panel == null) {
      super.getComponent();
    }
    return panel;
  }
}
