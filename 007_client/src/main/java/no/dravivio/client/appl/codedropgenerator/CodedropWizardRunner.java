/*
 * Starts the codedrop wizard as a standalone service. It configures log4j from the default
 * properties file, tries the system look and feel, registers image resources and then builds and
 * shows the wizard, which exits the application when closed.
 */
package no.dravivio.client.appl.codedropgenerator;

import javax.swing.JFrame;
import javax.swing.UIManager;

import no.dravivio.common.Globals;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

import org.apache.log4j.PropertyConfigurator;

public class CodedropWizardRunner extends DefaultBaseService {

    public void startup() {
        PropertyConfigurator.configure(Globals.defaultLoggingPropsFile);

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable t) {
        }

        // Must come before the wizard is built, because initUI loads its image through
        // ResourceService.getInstance().
        ResourceService.create();
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());

        final CodedropWizard wizard = new CodedropWizard();
        wizard.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        wizard.initUI();
        wizard.setVisible(true);
    }
}
