package no.dravivio.common.xml;

import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reports a document to a {@link DocHandler}: elements by name with their attributes in a
 * Hashtable, and text.
 */
public class AxxSimpleXmlParser implements ISAXParser {

    public void parse(final DocHandler handler, Reader reader) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        DefaultHandler adapter = new DefaultHandler() {
            public void startDocument() throws SAXException {
                call(new Call() {
                    public void run() throws Exception {
                        handler.startDocument();
                    }
                });
            }

            public void endDocument() throws SAXException {
                call(new Call() {
                    public void run() throws Exception {
                        handler.endDocument();
                    }
                });
            }

            public void startElement(String uri, String localName, final String qName, Attributes atts)
                    throws SAXException {
                final Hashtable table = new Hashtable();
                for (int i = 0; i < atts.getLength(); i++) {
                    table.put(atts.getQName(i), atts.getValue(i));
                }
                call(new Call() {
                    public void run() throws Exception {
                        handler.startElement(qName, table);
                    }
                });
            }

            public void endElement(String uri, String localName, final String qName) throws SAXException {
                call(new Call() {
                    public void run() throws Exception {
                        handler.endElement(qName);
                    }
                });
            }

            public void characters(char[] ch, int start, int length) throws SAXException {
                final String text = new String(ch, start, length);
                call(new Call() {
                    public void run() throws Exception {
                        handler.text(text);
                    }
                });
            }
        };
        try {
            factory.newSAXParser().parse(new InputSource(reader), adapter);
        } catch (SAXException e) {
            if (e.getException() != null) {
                throw e.getException();
            }
            throw e;
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void call(Call call) throws SAXException {
        try {
            call.run();
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }
}
