package no.dravivio.client.appl.mapviewer.cmd;

import no.dravivio.client.appl.mapviewer.MapViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.map.MapView;

/**
 * Switches anti-aliasing of the map view on and off.
 */
public class AntiAliasingAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public AntiAliasingAction() {
        super("AntiAliasing", "Anti-aliasing", null, "Draw the map with smoothed edges", null, 'A');
    }

    public AxxResult execute(AxxParam params) {
        MapView view = ((MapViewer) appContext.getDesktopWindow()).getView();
        view.setAntialiasingActivated(!view.isAntialiasingActivated());
        return OK;
    }
}
