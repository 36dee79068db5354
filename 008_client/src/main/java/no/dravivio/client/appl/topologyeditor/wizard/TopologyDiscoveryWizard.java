package no.dravivio.client.appl.topologyeditor.wizard;

import java.awt.Dimension;

import no.dravivio.client.gui.wizard.WorkflowWizardDialog;
import no.dravivio.common.resource.ResourceService;

/**
 * 
 * This dialog contains a wizard providing the user with a way of discovering network topology changes.
 */

public class TopologyDiscoveryWizard extends WorkflowWizardDialog {

    public static final String TITLE = "Topology Discovery Wizard";
    /**
     * Ends in a dot because pages append their getId() to it for table settings keys, e.g.
     * "TopologyWizard." + "DATA_COLLECTION" gives "TopologyWizard.DATA_COLLECTION".
     */
    public static final String ID = "TopologyWizard.";

    /**
     * Construct a TopologyDiscoveryWizard.
     */

    public TopologyDiscoveryWizard() {
        // The second argument is the package that holds DiscoveryPage and EditPage.
        super("TPLGY", "no.dravivio.client.appl.topologyeditor.wizard.pages");
    }

    /**
     * Initialize GUI.
     */

    public void initUI() {
        // Base setup runs first, so the title, size and icon below are set after it.
        super.initUI();
        setTitle(TITLE);
        setSize(new Dimension(580, 425));
        setIcon(ResourceService.getInstance().getImage("wizard/TopologyDiscovery.gif"));
        setResizable(true);
    }
}
