package no.dravivio.client.appl.logviewer.cmd;

import no.dravivio.client.appl.logviewer.LogViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Empties the log page shown in the log viewer.
 */
public class ClearAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ClearAction() {
        super("Clear", "$LogViewer.CLEAR", "Clear.gif", "$LogViewer.CLEAR_DESCR", null, 'C');
    }

    public AxxResult execute(AxxParam params) {
        ((LogViewer) appContext.getDesktopWindow()).clear();
        return OK;
    }
}
