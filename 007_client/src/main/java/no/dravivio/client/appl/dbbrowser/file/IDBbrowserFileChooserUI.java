package no.dravivio.client.appl.dbbrowser.file;

/**
 * What a {@link DBbrowserFileChooser} needs of its look: clearing the selection of its file list.
 */
public interface IDBbrowserFileChooserUI {

    /**
     * Clears the selection of the chooser's file list.
     */
    public void clearFileSelection();
}
