/*
 * Opens the modal install-license wizard either as a stand-alone program through main or as a
 * service through startup, with the same setup on both paths. That setup is log4j configuration,
 * the system look and feel, registration of image resources, and the dravivio.lm.store property
 * set to license under the resource root.
 */
package no.dravivio.client.appl.lic;

import javax.swing.JFrame;
import javax.swing.UIManager;

import no.dravivio.common.Globals;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

import org.apache.log4j.PropertyConfigurator;

public class LicenseManager extends DefaultBaseService {

    public static void main(String[] args) {
        PropertyConfigurator.configure(Globals.defaultLoggingPropsFile);
        try {
            // If the look and feel cannot be set, the error is ignored and the default stays in
            // use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {}

        ResourceService.create();
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        // Set before the wizard and its pages are created.
        System.setProperty("dravivio.lm.store", Globals.resourceRoot + "license");
        
        LicenseWizard wizard = new LicenseWizard("Install license", null, true);
        // Closing the wizard ends the whole JVM, even when it was started as a service.
        wizard.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        wizard.initUI();
        wizard.setVisible(true);
    }

    @Override
    public void startup() {
		// The base service starts before the wizard is set up.
		super.startup();
		PropertyConfigurator.configure(Globals.defaultLoggingPropsFile);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {}

		ResourceService.create();
		ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
		System.setProperty("dravivio.lm.store", Globals.resourceRoot + "license");

		LicenseWizard wizard = new LicenseWizard("Install license", null, true);
		wizard.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		wizard.initUI();
		wizard.setVisible(true);
    }
}
