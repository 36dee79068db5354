package no.dravivio.client.appl.newsdhstructuring;

import no.dravivio.client.gui.wizard.WizardDialogApplicationContext;

public class NewSDHStructuringWizardApplicationContext extends WizardDialogApplicationContext {
    public NewSDHStructuringWizardApplicationContext() {
        // Pairs the context name with the wizard dialog class; the object to structure comes as
        // the parameter "moid".
        super("NewSDHStructuringWizard", NewSDHStructuringWizard.class);
    }
}
