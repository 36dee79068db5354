package no.dravivio.client.appl.macroeditor.cmd;

import no.dravivio.client.appl.macroeditor.MacroEditor;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Shows or hides the output panes of the macro editor (the state of its menu check box).
 */
public class ToggleOutputAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ToggleOutputAction() {
        super("ToggleOutput", "$MacroEditor.OUTPUT", null, "$MacroEditor.OUTPUT_DESCR", null, 'O');
    }

    public AxxResult execute(AxxParam params) {
        ((MacroEditor) appContext.getDesktopWindow()).toggleOutput();
        return OK;
    }
}
