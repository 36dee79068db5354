package no.dravivio.client.appl.formviewer;

import no.dravivio.client.appl.formviewer.cmd.OpenAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the form viewer ("FormViewer").
 */
public class FormViewerApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the form viewer, passed to initUI. */
    public static final String[] ACTIONS = {"Open", "Recent", "Save", "Print", "Close", "Stop", "Refresh"};

    public FormViewerApplicationContext() {
        super(FormViewerConstants.APPLICATION_ID, FormViewer.class);
    }

    public FormViewerApplicationContext(String id, Class cls) {
        super(id, cls);
    }

    public void initialize() {
        add(new OpenAction());
        addActions(ACTIONS);
    }
}
