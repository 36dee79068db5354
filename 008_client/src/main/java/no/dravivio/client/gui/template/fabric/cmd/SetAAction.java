package no.dravivio.client.gui.template.fabric.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.fabric.IFabricPanel;

/**
 * Sets the A end of the selected rows of the fabric page shown from the selected free items.
 */
public class SetAAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetA";

    public SetAAction() {
        super(ID, "Set A", "SetA.gif", "Set the A end of the selected rows", null, 'A');
    }

    public AxxResult execute(AxxParam param) {
        IFabricPanel panel = (IFabricPanel) appContext.get(IFabricPanel.class);
        if (panel == null) {
            return AxxResult.error("No page to set the A end in");
        }
        panel.setA();
        return AxxResult.OK;
    }
}
