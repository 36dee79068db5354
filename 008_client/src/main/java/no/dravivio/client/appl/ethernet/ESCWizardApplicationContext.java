package no.dravivio.client.appl.ethernet;

import no.dravivio.client.gui.wfwizard.ActivityWizardApplicationContext;

public class ESCWizardApplicationContext extends ActivityWizardApplicationContext {

    public static final String[] ACTIONS = { "Close" };

    public ESCWizardApplicationContext() {
        super("ESCWizard", no.dravivio.client.appl.ethernet.ESCWizard.class);
    }

    public void initialize() {
        super.initialize();
        addActions(ACTIONS);
    }
}
