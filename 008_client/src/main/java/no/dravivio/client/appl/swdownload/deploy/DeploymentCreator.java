/*
 * Starts the stand-alone deployment client. It configures logging from the global properties file,
 * switches to the system look and feel and registers the image resource. Finally it builds and
 * shows the deployment wizard.
 */
package no.dravivio.client.appl.swdownload.deploy;

import javax.swing.JFrame;
import javax.swing.UIManager;

import no.dravivio.common.Globals;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

import org.apache.log4j.PropertyConfigurator;

/**
 * Main class for the Deployment client.
 */
public class DeploymentCreator extends DefaultBaseService {
    /**
     * {@inheritDoc}
     */
    public void startup() {
        super.startup();
        PropertyConfigurator.configure(Globals.defaultLoggingPropsFile);

        try {
            // A failure here is ignored, so the default Swing look and feel stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) { }

        // Initialize base resources
        ResourceService.create();
        // ResourceService.create is called first so that getInstance has an instance to return.
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());

        DeploymentCreatorWizard wizard = new DeploymentCreatorWizard();
        // Closing the wizard exits the whole process, since it is the client's only window.
        wizard.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        wizard.initUI();
        wizard.initConfig();
        wizard.setVisible(true);
    }
}
