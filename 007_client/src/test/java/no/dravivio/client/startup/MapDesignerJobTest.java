package no.dravivio.client.startup;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import no.dravivio.client.appl.CraftDesktop;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.lm.ILM;

import org.junit.Test;

/**
 * The map designer on its own (profile MapDesigner, started as the README starts it): the
 * management services of a craft in this process, without a network element; it logs on through
 * no CraftLoginModule, so its licence service is the server's.
 */
public class MapDesignerJobTest {

    /** The business services it loads (PM) find a licence service that refuses PM without pm_1.0. */
    @Test
    public void licenceServiceOfTheMapDesignerRefusesPm() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("designer-home").toString());
        // the map designer's start service never reports ready: the start waits on in its own thread
        Thread start = new Thread("MapDesigner") {
            public void run() {
                ApplicationRunner.main(new String[] {"MapDesigner"});
            }
        };
        start.setDaemon(true);
        start.start();
        CraftDesktop.await("the map designer", 60, new CraftDesktop.Condition() {
            public boolean holds() {
                return ApplicationManager.getInstance() != null
                    && ApplicationManager.getInstance().getApplication("MapDesigner") != null;
            }
        });
        ILM licences = (ILM) ServiceLocator.getInstance().lookup("LicenseManager", false);
        assertFalse(licences.isLicensed("pm_1.0"));
    }
}
