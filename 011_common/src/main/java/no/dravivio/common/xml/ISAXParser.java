package no.dravivio.common.xml;

import java.io.Reader;

/**
 * A parser that reports a document to a {@link DocHandler}.
 */
public interface ISAXParser {

    /**
     * @param handler receives the document
     * @param reader the document
     * @throws Exception on a read or parse failure, or what the handler throws
     */
    public void parse(DocHandler handler, Reader reader) throws Exception;
}
