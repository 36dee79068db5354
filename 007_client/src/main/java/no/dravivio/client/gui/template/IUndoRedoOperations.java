package no.dravivio.client.gui.template;

import javax.swing.undo.UndoManager;

/**
 * The edit history of a document (Undo and Redo actions).
 */
public interface IUndoRedoOperations {

    UndoManager getUndoManager();
}
