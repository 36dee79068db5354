package no.dravivio.client.gui.wfwizard;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;
import no.dravivio.client.gui.wfwizard.cmd.RefreshAction;

/**
 * Application context of a workflow wizard window ({@link NeWorkflowWizard}).
 */
public class ActivityWizardApplicationContext extends CommonWindowApplicationContext {

    public ActivityWizardApplicationContext(String name, Class wizardClass) {
        super(name, wizardClass);
    }

    public void initialize() {
        add(new RefreshAction());
    }
}
