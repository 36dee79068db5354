package no.dravivio.client.appl.dm;

import javax.swing.UIManager;
import javax.swing.WindowConstants;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

/**
 * <p>Title: Data Management</p>
 * <p>Description: Application service that launches the Data Migration Wizard</p>
 */

public class MigrationWizardManager extends DefaultBaseService {
	
	/* (non-Javadoc)
	 * @see no.dravivio.common.as.DefaultBaseService#startup()
	 */
	public void startup() {

		// The look and feel is set before any window is built. If setting it fails, the default
		// stays.
		super.startup();
		try {
			// set look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {}

		// get a resource instance
		ResourceService.create();
		ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
    
		// open main diag
		MigrationWizard wizard = new MigrationWizard(MigrationWizard.TITLE, null, true);
		// Closing the wizard ends the process, since this service starts nothing else.
		wizard.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		wizard.initUI();
		wizard.setVisible(true);
	}
}
