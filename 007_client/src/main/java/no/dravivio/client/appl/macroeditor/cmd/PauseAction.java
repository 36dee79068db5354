package no.dravivio.client.appl.macroeditor.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * The pause button of the macro toolbar. A macro runs to its end on the editor's thread, so
 * there is nothing to pause: the editor keeps this action disabled and it refuses when run.
 */
public class PauseAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public PauseAction() {
        super("Pause", "$MacroEditor.PAUSE", "Pause.gif", "$MacroEditor.PAUSE_DESCR", null, 'a');
    }

    public AxxResult execute(AxxParam params) {
        return ERROR;
    }
}
