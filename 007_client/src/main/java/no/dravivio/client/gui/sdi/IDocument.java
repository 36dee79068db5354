package no.dravivio.client.gui.sdi;

import java.io.IOException;

/**
 * A document of a document window ({@link SDIWindow}, {@link no.dravivio.client.gui.mdi.MDIWindow}):
 * a named text read from and written to a file.
 */
public interface IDocument
{
    /**
     * The name of the document, e.g. its file; null for a new one.
     */
    String getName();

    void setName(String name);

    /**
     * Reads the document from a file and takes its name.
     */
    void open(String file) throws IOException;

    /**
     * Writes the document to a file and takes its name.
     */
    void save(String file) throws IOException;

    /**
     * Whether the text changed since it was read or written.
     */
    boolean isChanged();

    void setChanged(boolean changed);

    String getText();

    void setText(String text);
}
