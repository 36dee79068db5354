package no.dravivio.client.gui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document holding at most the given number of characters.
 */
public class MaxCharDocument extends PlainDocument
{
    private final int max;

    public MaxCharDocument(int max)
    {
        this.max = max;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null)
        {
            return;
        }
        int room = max - getLength();
        if (room <= 0)
        {
            return;
        }
        super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
    }
}
