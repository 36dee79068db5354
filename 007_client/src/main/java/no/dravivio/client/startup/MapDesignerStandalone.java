/*
 * Runs the map designer as its own service without the desktop: startup prepares client and
 * management support, launches the application through ApplicationManager, and ties process exit
 * to its window.
 */
package no.dravivio.client.startup;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import no.dravivio.client.appl.mapdesigner.MapDesigner;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;

public class MapDesignerStandalone extends DefaultBaseService
{
    public MapDesignerStandalone()
    {
    }

    @Override
    public void startup()
    {
        ClientUtil.preInit();

        MgtUtil.create();

        ApplicationManager am = ApplicationManager.getInstance();
        MapDesigner app = (MapDesigner) am.runApplication("MapDesigner", "MapDesigner", null);
        JFrame frame = (JFrame) app.getFrame();
        // windowClosed fires only once the frame is disposed; the service starter is shut down
        // before the JVM exits.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ServiceLocator.getInstance().lookup("ServiceStarter", false).shutdown();
                System.exit(0);
            }});
    }
}
