package no.dravivio.client.appl.macroeditor.cmd;

import no.dravivio.client.appl.macroeditor.MacroEditor;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Runs the macro of the document shown in the macro editor.
 */
public class PlayAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public PlayAction() {
        super("Play", "$MacroEditor.PLAY", "Play.gif", "$MacroEditor.PLAY_DESCR", "F5", 'P');
    }

    public AxxResult execute(AxxParam params) {
        ((MacroEditor) appContext.getDesktopWindow()).run();
        return OK;
    }
}
