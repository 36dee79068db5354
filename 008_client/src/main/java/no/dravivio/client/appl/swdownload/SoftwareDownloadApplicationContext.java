package no.dravivio.client.appl.swdownload;

import no.dravivio.client.appl.swdownload.cmd.RollbackAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the software download window ("SoftwareDownload").
 */
public class SoftwareDownloadApplicationContext extends CommonWindowApplicationContext {

    /** The standard actions of the window. */
    public static final String[] ACTIONS = new String[] {"Save", "Close"};

    public SoftwareDownloadApplicationContext() {
        super("SoftwareDownload", SoftwareDownload.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new RollbackAction());
    }
}
