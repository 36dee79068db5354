/*
 * Application context for the Launcher, created under the name "Launcher" for the Launcher class,
 * with an empty action list.
 */
package no.dravivio.client.appl.launcher;

import no.dravivio.client.gui.newxc.AbstractXcApplicationContext;

public class LauncherApplicationContext extends AbstractXcApplicationContext {

    public static String[] ACTIONS = new String[]{};

    public LauncherApplicationContext() {
        super("Launcher", Launcher.class);
    }
}
