package no.dravivio.client.appl.system;

import no.dravivio.client.appl.system.cmd.ExitAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.cmd.Execute;

/**
 * Application context of the system commands ("System"), which have no window of their own:
 * "System.Execute(..)" runs an external application, "System.Exit()" ends the client. Its dialog
 * parent is the desktop.
 */
public class SystemApplicationContext extends ApplicationContext {

    public SystemApplicationContext() {
        super("System", null);
    }

    public void initialize() {
        add(new Execute());
        add(new ExitAction());
    }
}
