package no.dravivio.client.appl.desktop;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.cmd.ContextSensitiveHelp;
import no.dravivio.client.gui.cmd.Reconnect;

/**
 * Application context of the desktop ("Desktop"), the main window holding the other
 * applications.
 */
public class DesktopApplicationContext extends ApplicationContext {

    public DesktopApplicationContext() {
        super("Desktop", Desktop.class);
    }

    public void initialize() {
        add(new Reconnect());
        add(new ContextSensitiveHelp());
    }
}
