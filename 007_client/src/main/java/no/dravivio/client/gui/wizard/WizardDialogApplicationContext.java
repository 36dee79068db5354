package no.dravivio.client.gui.wizard;

import no.dravivio.client.gui.ApplicationContext;

/**
 * Application context of a wizard dialog: it only runs the dialog ("Name.Run(..)").
 */
public class WizardDialogApplicationContext extends ApplicationContext {

    public WizardDialogApplicationContext(String name, Class wizardClass) {
        super(name, wizardClass);
    }

    public void initialize() {
    }
}
