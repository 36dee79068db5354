/*
 * Toolbar action that asks the shared command manager to open the topology discovery wizard as a
 * single view with a fixed id.
 */
package no.dravivio.client.appl.topologyeditor.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;

public class DiscoveryAction extends AxxAction {

    public DiscoveryAction() {
        super("Discovery", "Discovery", "20x20/Rescan.gif",
                "Open Topology Discovery Wizard", null, 'D');
    }

    public AxxResult execute( AxxParam param ) {
        // The request is sent with a null second argument, and OK is returned whenever the call
        // does not throw.
        CommandManager.getInstance().execute("TopologyDiscoveryWizard.Run(views:single,singleId:TopologyDiscovery)", null);
        return OK;
    }
}
