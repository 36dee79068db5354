package no.dravivio.client.gui.template.fabric.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.fabric.IFabricPanel;

/**
 * Sets the Z end of the selected rows of the fabric page shown from the selected free items.
 */
public class SetZAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetZ";

    public SetZAction() {
        super(ID, "Set Z", "SetZ.gif", "Set the Z end of the selected rows", null, 'Z');
    }

    public AxxResult execute(AxxParam param) {
        IFabricPanel panel = (IFabricPanel) appContext.get(IFabricPanel.class);
        if (panel == null) {
            return AxxResult.error("No page to set the Z end in");
        }
        panel.setZ();
        return AxxResult.OK;
    }
}
