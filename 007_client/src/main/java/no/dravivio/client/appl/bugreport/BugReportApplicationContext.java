package no.dravivio.client.appl.bugreport;

import no.dravivio.client.gui.ApplicationContext;

/**
 * Application context of the bug reporting tool ("BugReport"): the window gathers the data of its
 * modules in the context's operations and saves them as a .bug.zip file.
 */
public class BugReportApplicationContext extends ApplicationContext {

    public BugReportApplicationContext() {
        super("BugReport", BugReport.class);
    }

    /** The window has no actions of its own: its Save and Close links act directly. */
    public void initialize() {
    }
}
