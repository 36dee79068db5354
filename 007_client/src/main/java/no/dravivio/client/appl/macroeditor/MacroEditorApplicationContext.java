package no.dravivio.client.appl.macroeditor;

import no.dravivio.client.appl.macroeditor.cmd.PauseAction;
import no.dravivio.client.appl.macroeditor.cmd.PlayAction;
import no.dravivio.client.appl.macroeditor.cmd.StopAction;
import no.dravivio.client.appl.macroeditor.cmd.ToggleOutputAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the macro editor ("MacroEditor").
 */
public class MacroEditorApplicationContext extends CommonWindowApplicationContext {
    /** The standard actions of the macro editor, passed to initUI. */
    public static final String[] ACTIONS = {"New", "Open", "Recent", "Save", "SaveAs", "Print", "Close", "Undo",
        "Redo", "Cut", "Copy", "Paste", "Find", "FindNext", "SelectAll"};

    public MacroEditorApplicationContext() {
        super("MacroEditor", MacroEditor.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new PlayAction());
        add(new PauseAction());
        add(new StopAction());
        add(new ToggleOutputAction());
    }
}
