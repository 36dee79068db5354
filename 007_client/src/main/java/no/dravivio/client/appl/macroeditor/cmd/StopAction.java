package no.dravivio.client.appl.macroeditor.cmd;

import no.dravivio.client.appl.macroeditor.MacroEditor;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Stops the macro editor's current activity.
 */
public class StopAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public StopAction() {
        super("StopMacro", "$MacroEditor.STOP", "Stop.gif", "$MacroEditor.STOP_DESCR", null, 'S');
    }

    public AxxResult execute(AxxParam params) {
        ((MacroEditor) appContext.getDesktopWindow()).stop();
        return OK;
    }
}
