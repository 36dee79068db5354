package no.dravivio.client.appl.attributes.cmd;

import no.dravivio.client.appl.attributes.AttributesViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Opens the object referenced by the attribute under the popup in the attributes viewer.
 */
public class OpenLinkAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public OpenLinkAction() {
        super("OpenLink", "Open Link", null, "Open the referenced object", null, 'O');
    }

    public AxxResult execute(AxxParam params) {
        AttributesViewer viewer = (AttributesViewer) appContext.getDesktopWindow();
        viewer.openLink();
        return OK;
    }
}
