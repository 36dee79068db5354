package no.dravivio.client.appl.attributes;

import no.dravivio.client.appl.attributes.cmd.OpenLinkAction;
import no.dravivio.client.appl.attributes.cmd.OpenLinkInNewWindowAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the attributes viewer ("AttributesViewer").
 */
public class AttributesViewerApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the attributes viewer, passed to initUI. */
    public static final String[] ACTIONS = {"Save", "Print", "Close", "Add", "Delete", "Copy", "Paste",
        "SelectAll", "InvertSelection", "ClearSelection", "CellSelection", "Stop", "Refresh"};

    public AttributesViewerApplicationContext() {
        super("AttributesViewer", AttributesViewer.class);
    }

    public AttributesViewerApplicationContext(String id, Class cls) {
        super(id, cls);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new OpenLinkAction());
        add(new OpenLinkInNewWindowAction());
    }
}
