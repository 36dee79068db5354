package no.dravivio.client.appl.formwizard;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the form wizard ("FormWizard"), run as
 * "FormWizard.Run(address:'../res/workflows/&lt;name&gt;.workflow?moid=...')".
 */
public class FormWizardApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the form wizard, passed to initUI. */
    public static final String[] ACTIONS = {"Close"};

    public FormWizardApplicationContext() {
        super("FormWizard", FormWizard.class);
    }

    public void initialize() {
        addActions(ACTIONS);
    }
}
