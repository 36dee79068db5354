/*
 * Triggered from the PM query toolbar, it asks the PM viewer window to refresh, and that refresh
 * rereads the database with the toolbar's current parameters.
 */
package no.dravivio.client.appl.pm.cmd;

import no.dravivio.client.appl.pm.PMViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Action for doing query.
 */
public class QueryAction extends AxxAction {
    public QueryAction() {
		super("Query", "Query", "Upload.gif", "Query the PM database", "control shift Q", 'Q');
	}

	/**
	 * Assumes the desktop window is a PMViewer and always reports OK.
	 */
	public AxxResult execute(AxxParam p) {
		PMViewer app = (PMViewer)appContext.getDesktopWindow();
		app.refresh();
		return OK;
	}
}
