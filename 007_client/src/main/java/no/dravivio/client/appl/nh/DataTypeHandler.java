/*
 * Passes each element's name to an ICallback when its start tag is reached, whether the events
 * come from a SAX parser or through the DocHandler methods; attributes, end tags and text are
 * dropped.
 */
package no.dravivio.client.appl.nh;

import java.util.Hashtable;

import no.dravivio.common.ICallback;
import no.dravivio.common.xml.DocHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataTypeHandler extends DefaultHandler implements DocHandler {

    private ICallback callback;

    public DataTypeHandler(ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        // Passes localName, which SAX leaves empty when namespace processing is off; qName is
        // never sent.
        callback.call(localName);
    }

    public void startElement(String tag, Hashtable attributes) throws Exception {
        callback.call(tag);
    }

    public void endElement(String tag) throws Exception {
    }

    public void text(String content) throws Exception {
    }
}
