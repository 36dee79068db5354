package no.dravivio.client.appl.tedit;

import no.dravivio.client.gui.sdi.SDIWindow;

/**
 * A plain text editor: open, edit, find and save text files.
 */
public class TextEditor extends SDIWindow {
    private static final long serialVersionUID = 1L;

    public void initUI() {
        initUI(TextEditorApplicationContext.ACTIONS);
        setTitle("$TextEditor.TITLE");
        getViewMenu(viewMenu);
    }

    /** Sets up the window with the actions given, at its default size. */
    public void initUI(String[] actions) {
        super.initUI(actions);
        setSize(700, 500);
    }
}
