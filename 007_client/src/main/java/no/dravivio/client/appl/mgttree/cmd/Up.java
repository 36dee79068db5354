package no.dravivio.client.appl.mgttree.cmd;

import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Selects the parent of the selected node of the management tree.
 */
public class Up extends AxxAction {
    private static final long serialVersionUID = 1L;

    public Up() {
        super("Up", "$UP", "Up.gif", "$ManagementTree.UP_DESCR", null, 'U');
    }

    public AxxResult execute(AxxParam params) {
        ManagementTreePanel panel = (ManagementTreePanel) appContext.get(ManagementTreePanel.class);
        if (panel == null) {
            return ERROR;
        }
        panel.goUp();
        return OK;
    }
}
