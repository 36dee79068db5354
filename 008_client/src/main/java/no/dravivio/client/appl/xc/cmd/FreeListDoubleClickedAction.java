/*
 * Forwards a free-list double-click to the AbstractXcPanel shown in the CrossConnects window's
 * content panel and returns no result.
 */
package no.dravivio.client.appl.xc.cmd;

import no.dravivio.client.appl.xc.CrossConnects;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.newxc.AbstractXcPanel;

public class FreeListDoubleClickedAction extends AxxAction {

	public AxxResult execute(AxxParam param) {
		// The cast fails if the desktop window is not a CrossConnects.
		CrossConnects app = (CrossConnects) appContext.getDesktopWindow();
		((AbstractXcPanel) app.getContentPanel().getPanel()).freeListDoubleClicked();
		return null;
	}
}
