package no.dravivio.client.appl.htmlviewer;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the HTML viewer ("HtmlViewer").
 */
public class HtmlViewerApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the HTML viewer, passed to initUI. */
    public static final String[] ACTIONS = {"Open", "Print", "Close", "Stop", "Refresh"};

    public HtmlViewerApplicationContext() {
        super("HtmlViewer", HtmlViewer.class);
    }

    public HtmlViewerApplicationContext(String id, Class cls) {
        super(id, cls);
    }

    public void initialize() {
        addActions(ACTIONS);
    }
}
