package no.dravivio.client.gui.sdi;

import java.util.EventObject;

/**
 * Tells where a document wants the caret, e.g. between a pair of brackets it inserted.
 */
public class DocumentCaretEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int dot;

    public DocumentCaretEvent(Object source, int dot)
    {
        super(source);
        this.dot = dot;
    }

    /**
     * The offset the caret should be at.
     */
    public int getDot()
    {
        return dot;
    }
}
