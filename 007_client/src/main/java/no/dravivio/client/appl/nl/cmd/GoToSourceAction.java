package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.appl.nl.NotificationListConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.IContextProvider;
import no.dravivio.mgt.MOID;

/**
 * Opens the viewer at the Source of the currently selected Notification
 */
public class GoToSourceAction extends AxxAction implements NotificationListConstants {
	private static final long serialVersionUID = -5176411707348046960L;

    public GoToSourceAction() {
        super("Show Notification Source", "$NotificationList.GO_TO_SOURCE", null);
    }

    public AxxResult execute(AxxParam params) {
        // The exact name of the field containing the selected source MOID as string
        String source = appContext.getDesktopWindow().getContext("selected.Source"); 
        // Writes the raw source string, or "null", to standard output on every run.
        System.out.println(source);
        if (source != null) {
            MOID m = new MOID(source);
            MOIDPath path = MgtUtil.getInstance().getPathV2(m);
            // The command runs against the NotificationList context provider, which is looked up
            // by that class's toString key.
            CommandManager.getInstance().execute("Viewer.Open(address:'object://" + path + "')", 
                    (IContextProvider) appContext.get(NotificationList.class.toString()));
        } 
        // OK is returned even when no source was selected and nothing was opened.
        return OK;
    }
}
