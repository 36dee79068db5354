package no.dravivio.client.appl.attributes.cmd;

import no.dravivio.client.appl.attributes.AttributesViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Opens the object referenced by the attribute under the popup in a new browser window.
 */
public class OpenLinkInNewWindowAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public OpenLinkInNewWindowAction() {
        super("OpenLinkInNewWindow", "Open Link in New Window", null, "Open the referenced object in a new window", null, 'N');
    }

    public AxxResult execute(AxxParam params) {
        AttributesViewer viewer = (AttributesViewer) appContext.getDesktopWindow();
        viewer.openLinkInNewWindow();
        return OK;
    }
}
