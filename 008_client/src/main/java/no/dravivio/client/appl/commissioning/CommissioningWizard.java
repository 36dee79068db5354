/*
 * Workflow wizard window for commissioning. The constructor hands the base class the "COM" code
 * and the pages package name, and initUI installs the context's action list, then sets the title,
 * position 100,100 and size 823x640.
 */
package no.dravivio.client.appl.commissioning;

import no.dravivio.client.gui.wfwizard.NeWorkflowWizard;

/**
 * The application class for the Commissioning Activity.
 */
public class CommissioningWizard extends NeWorkflowWizard {

    public CommissioningWizard() {
        super("COM", "no.dravivio.client.appl.commissioning.pages");
    }

    public void initUI() {
        initUI(CommissioningWizardApplicationContext.ACTIONS);

        this.setTitle("Commissioning Wizard");
        this.setLocation(100,100);
        this.setSize(823,640);
    }
}
