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
        setSize(700, 500);
    }
}
