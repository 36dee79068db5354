/*
 * Registers the topology discovery wizard under the name "TopologyDiscoveryWizard" by handing that
 * name and the wizard class to the generic wizard dialog context.
 */
package no.dravivio.client.appl.topologyeditor.wizard;

import no.dravivio.client.gui.wizard.WizardDialogApplicationContext;

public class TopologyDiscoveryWizardApplicationContext extends WizardDialogApplicationContext {
    public TopologyDiscoveryWizardApplicationContext() {
        super("TopologyDiscoveryWizard", TopologyDiscoveryWizard.class);
    }
}
