package no.dravivio.common.xml;

import java.util.Hashtable;

import no.dravivio.common.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handles one tag of a document parsed by {@link DefaultXmlParser}. The tags allowed inside it
 * are the handlers of its {@link XmlTagMapper}. Subclasses override what they need of
 * startElement, setValue and endElement.
 */
public class XmlTagHandler {

    /** Logger for the handlers. */
    protected static final Logger log = Logger.getLogger();

    private final String tag;
    private final XmlTagMapper mapper;
    /** Where the parser is while it is inside the tag; null outside. */
    protected Locator locator;

    /**
     * For a subclass that gives its tag by overriding {@link #getTag()}; its tag holds no tags
     * unless it overrides {@link #getMapper()}.
     */
    public XmlTagHandler() {
        this(null, new XmlTagMapper());
    }

    /**
     * A handler whose tag holds no tags.
     *
     * @param tag the tag name
     */
    public XmlTagHandler(String tag) {
        this(tag, new XmlTagMapper());
    }

    /**
     * @param tag the tag name
     * @param mapper the handlers of the tags inside it
     */
    public XmlTagHandler(String tag, XmlTagMapper mapper) {
        this.tag = tag;
        this.mapper = mapper != null ? mapper : new XmlTagMapper();
    }

    public String getTag() {
        return tag;
    }

    public XmlTagMapper getMapper() {
        return mapper;
    }

    /**
     * @param locator where the parser is, or null outside the tag
     */
    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public Locator getLocator() {
        return locator;
    }

    /**
     * The start tag was read.
     *
     * @param atts its attributes
     * @param context the parse state
     * @throws SAXException to stop the parse
     */
    public void startElement(Attributes atts, XmlContext context) throws SAXException {
    }

    /**
     * Text inside the tag was read.
     *
     * @param value the text
     * @param context the parse state
     * @throws SAXException to stop the parse
     */
    public void setValue(String value, XmlContext context) throws SAXException {
    }

    /**
     * The end tag was read.
     *
     * @param context the parse state
     * @throws SAXException to stop the parse
     */
    public void endElement(XmlContext context) throws SAXException {
    }

    /**
     * Copies the attributes of a tag, by qualified name.
     *
     * @param atts the attributes
     * @param into the table to fill, or null for a new one
     * @return the table
     */
    protected Hashtable copyAtts(Attributes atts, Hashtable into) {
        Hashtable result = into != null ? into : new Hashtable();
        for (int i = 0; i < atts.getLength(); i++) {
            result.put(atts.getQName(i), atts.getValue(i));
        }
        return result;
    }

    public String toString() {
        return "XmlTagHandler[" + tag + "]";
    }
}
