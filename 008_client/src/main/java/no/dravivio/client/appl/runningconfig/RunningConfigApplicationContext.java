package no.dravivio.client.appl.runningconfig;

import no.dravivio.client.gui.sdi.cmd.WordWrapAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the running configuration report ("RunningConfig"): read only, it may
 * be saved, printed, searched and refreshed.
 */
public class RunningConfigApplicationContext extends CommonWindowApplicationContext {

    /** The standard actions of the window. */
    public static final String[] ACTIONS = new String[] {
        "Save", "SaveAs", "Print", "Close", "Copy", "Find", "FindNext", "SelectAll", "Refresh"
    };

    public RunningConfigApplicationContext() {
        super("RunningConfig", RunningConfig.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new WordWrapAction());
    }
}
