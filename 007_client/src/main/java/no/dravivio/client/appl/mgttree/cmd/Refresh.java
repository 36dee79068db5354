/*
 * Refreshes a management tree path, given as a parameter or taken from the current selection, and
 * also refreshes the selected node when that path is the one selected.
 */
package no.dravivio.client.appl.mgttree.cmd;

import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.common.val.AxxString;

public class Refresh extends AxxAction {

    private static final long serialVersionUID = -7746175762978276301L;

    public Refresh() {
        super("Refresh", "$REFRESH", "Refresh.gif", "$ManagementTree.REFRESH_DESCR", "F5", ' ');
    }

    public AxxResult execute(AxxParam p) {
        // The tree panel is taken from the application context, so this action only works where
        // one has been registered.
        ManagementTreePanel t = (ManagementTreePanel)appContext.get(ManagementTreePanel.class);
        MOIDPath path = null;

        OpenParam op = (OpenParam) p;
        // The empty default of the path parameter means "use the selection".
        if (!op.path.value().equals("")) {
            path = new MOIDPath(op.path.value());
        } else {
            path = t.getSelectedAddress();
        }

        t.refresh(path, true);

        // Also refresh the selected node when it is the refreshed path
        if (t.getSelectedAddress().equals(path)) {
            t.refreshSelected(false);
        }

        return OK;
    }

    public static class OpenParam extends AxxParam {
        /**
         * Defaults to "", which routes execute to the selected address.
         */
        public AxxString path = AxxString.create("", null, "The path to refresh");
    }
}
