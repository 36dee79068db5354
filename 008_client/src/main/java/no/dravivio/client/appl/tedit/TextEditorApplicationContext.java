package no.dravivio.client.appl.tedit;

import no.dravivio.client.gui.sdi.cmd.WordWrapAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;

/**
 * Application context of the text editor ("TextEditor").
 */
public class TextEditorApplicationContext extends CommonWindowApplicationContext {

    /** The standard actions of the editor. */
    public static final String[] ACTIONS = new String[] {
        "New", "Open", "Recent", "Save", "SaveAs", "Print", "Close",
        "Undo", "Redo", "Cut", "Copy", "Paste", "Find", "FindNext", "SelectAll"
    };

    public TextEditorApplicationContext() {
        super("TextEditor", TextEditor.class);
    }

    public void initialize() {
        addActions(ACTIONS);
        add(new WordWrapAction());
    }
}
