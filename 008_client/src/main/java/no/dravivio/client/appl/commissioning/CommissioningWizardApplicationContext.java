/*
 * Application context for the commissioning wizard. It registers under "CommissioningWizard" with
 * the wizard class, and initialize adds the ACTIONS list plus the action that launches the wizard.
 */
package no.dravivio.client.appl.commissioning;

import no.dravivio.client.gui.wfwizard.ActivityWizardApplicationContext;

public class CommissioningWizardApplicationContext extends ActivityWizardApplicationContext {

    public static final String[] ACTIONS = {"Close"};

    public CommissioningWizardApplicationContext() {
        super("CommissioningWizard", CommissioningWizard.class);
    }

    @Override
    public void initialize() {
        super.initialize();

        addActions(ACTIONS);

        add(new CommissioningWizardAction());
    }
}
