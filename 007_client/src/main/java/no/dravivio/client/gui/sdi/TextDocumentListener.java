package no.dravivio.client.gui.sdi;

import javax.swing.event.DocumentListener;

/**
 * A document listener that is also told where the document wants the caret.
 */
public interface TextDocumentListener extends DocumentListener
{
    void caretUpdate(DocumentCaretEvent e);
}
