package no.dravivio.client.gui.sdi;

import javax.swing.undo.UndoManager;

import no.dravivio.client.gui.action.AxxUndoManager;

/**
 * A text document whose edits are undone and redone by its undo manager. Changes of coloring
 * are not edits.
 */
public class UndoableTextDocument extends SyntaxColoredDocument
{
    private static final long serialVersionUID = 1L;

    /** The undo manager of the edits. */
    protected AxxUndoManager mgr = new AxxUndoManager();

    public UndoableTextDocument()
    {
        addUndoableEditListener(mgr);
    }

    public UndoManager getUndoManager()
    {
        return mgr;
    }

    protected void color(int offset, int length)
    {
        mgr.setIgnoreEvents(true);
        try
        {
            super.color(offset, length);
        }
        finally
        {
            mgr.setIgnoreEvents(false);
        }
    }
}
