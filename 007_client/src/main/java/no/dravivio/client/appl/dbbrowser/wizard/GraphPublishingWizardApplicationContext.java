/*
 * Binds the name GraphPublishingWizard to the GraphPublishingWizard dialog class through the
 * wizard application context base.
 */
package no.dravivio.client.appl.dbbrowser.wizard;

import no.dravivio.client.gui.wizard.WizardDialogApplicationContext;

public class GraphPublishingWizardApplicationContext
	extends WizardDialogApplicationContext {

	public GraphPublishingWizardApplicationContext() {
		super("GraphPublishingWizard", GraphPublishingWizard.class);
	}
}
