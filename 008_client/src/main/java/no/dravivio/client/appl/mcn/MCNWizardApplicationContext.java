/*
 * Application context that ties the name MCNWizard to the MCNWizard window; initialize runs the
 * superclass setup first, then registers the Close action by name and one StackAction instance.
 */
package no.dravivio.client.appl.mcn;

import no.dravivio.client.appl.mcn.cmd.StackAction;
import no.dravivio.client.gui.wfwizard.ActivityWizardApplicationContext;

public class MCNWizardApplicationContext extends ActivityWizardApplicationContext {

    // ----- Kommandoer -----
    public static final String[] ACTIONS = { "Close" };


    public MCNWizardApplicationContext() {
        super("MCNWizard", no.dravivio.client.appl.mcn.MCNWizard.class);
    }

	public void initialize() {
		super.initialize();
        addActions(ACTIONS);
        add(new StackAction());
	}

}
