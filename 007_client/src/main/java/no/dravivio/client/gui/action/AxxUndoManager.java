package no.dravivio.client.gui.action;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

/**
 * Undo manager that can be told to ignore edits for a while, so changes made by the program
 * itself are not recorded as user edits.
 */
public class AxxUndoManager extends UndoManager
{
    private boolean ignoreEvents = false;

    public void setIgnoreEvents(boolean ignore)
    {
        ignoreEvents = ignore;
    }

    public void undoableEditHappened(UndoableEditEvent e)
    {
        if (!ignoreEvents)
        {
            super.undoableEditHappened(e);
        }
    }
}
