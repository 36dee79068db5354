package no.dravivio.client.appl.mgttree.cmd;

import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Selects the default node of the management tree (its root, or with a hidden root the first
 * child of it).
 */
public class SelectDefault extends AxxAction {
    private static final long serialVersionUID = 1L;

    public SelectDefault() {
        super("SelectDefault", "$ManagementTree.SELECT_DEFAULT", "$ManagementTree.SELECT_DEFAULT_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        ManagementTreePanel panel = (ManagementTreePanel) appContext.get(ManagementTreePanel.class);
        if (panel == null) {
            return ERROR;
        }
        panel.setDefaultPath();
        return OK;
    }
}
