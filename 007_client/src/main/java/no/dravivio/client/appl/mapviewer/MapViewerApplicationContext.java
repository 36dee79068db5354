package no.dravivio.client.appl.mapviewer;

import no.dravivio.client.appl.mapviewer.cmd.AntiAliasingAction;
import no.dravivio.client.appl.mapviewer.cmd.OpenAction;
import no.dravivio.client.appl.mapviewer.cmd.SetAttributesAction;
import no.dravivio.client.appl.mapviewer.cmd.ToggleAttributeAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;
import no.dravivio.client.gui.template.cmd.Zoom100Action;
import no.dravivio.client.gui.template.cmd.ZoomInAction;
import no.dravivio.client.gui.template.cmd.ZoomOutAction;

/**
 * Application context of the map viewer ("MapViewer").
 */
public class MapViewerApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the map viewer, passed to initUI. */
    public static final String[] ACTIONS = {"Recent", "Save", "Print", "Close", "Stop", "Refresh", "Home"};

    public MapViewerApplicationContext() {
        super("MapViewer", MapViewer.class);
    }

    public MapViewerApplicationContext(String id, Class cls) {
        super(id, cls);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new OpenAction());
        add(new AntiAliasingAction());
        add(new ZoomInAction());
        add(new ZoomOutAction());
        add(new Zoom100Action());
        add(new SetAttributesAction());
        add(new ToggleAttributeAction());
    }
}
