package no.dravivio.common.db.xmldb.local.modules;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import no.dravivio.common.db.support.XmlHelper;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * An XML resource of the local (file system) XML:DB driver. The content is held as text; a
 * resource made from a query result holds the DOM node found instead, and gives that node as its
 * DOM content and its serialized form (an attribute's value) as its text.
 */
public class XMLResourceImpl implements XMLResource {

    private final Collection parent;
    private final String id;
    private final String documentId;
    private String content;
    private Node node;
    private final Map saxFeatures = new HashMap();

    /**
     * Creates an empty resource.
     *
     * @param parent the collection of the resource
     * @param id the resource id
     * @param documentId the id of the document the resource belongs to
     */
    public XMLResourceImpl(Collection parent, String id, String documentId) {
        this(parent, id, documentId, (String) null);
    }

    /**
     * @param parent the collection of the resource
     * @param id the resource id
     * @param documentId the id of the document the resource belongs to
     * @param content the XML text
     */
    public XMLResourceImpl(Collection parent, String id, String documentId, String content) {
        this.parent = parent;
        this.id = id;
        this.documentId = documentId;
        this.content = content;
    }

    /**
     * A resource holding a node of a document, as found by a query.
     *
     * @param parent the collection of the resource
     * @param documentId the id of the document holding the node
     * @param node the node
     */
    public XMLResourceImpl(Collection parent, String documentId, Node node) {
        this(parent, documentId, documentId, (String) null);
        this.node = node;
    }

    public Collection getParentCollection() throws XMLDBException {
        return parent;
    }

    public String getId() throws XMLDBException {
        return id;
    }

    public String getResourceType() throws XMLDBException {
        return RESOURCE_TYPE;
    }

    public String getDocumentId() throws XMLDBException {
        return documentId;
    }

    /**
     * @return the XML text; for a node, its serialized form, or the value of an attribute
     */
    public Object getContent() throws XMLDBException {
        if (null == content && null != node) {
            if (node instanceof Attr) {
                return ((Attr) node).getValue();
            }
            return XmlHelper.domToString(node);
        }
        return content;
    }

    /**
     * @param value XML text, as a String or as bytes in the platform charset
     */
    public void setContent(Object value) throws XMLDBException {
        if (null == value || value instanceof String) {
            content = (String) value;
        } else if (value instanceof byte[]) {
            content = new String((byte[]) value);
        } else {
            throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE, value.getClass().getName());
        }
        node = null;
    }

    /**
     * @return the node held, or the text parsed into a new Document; null when there is no content
     */
    public Node getContentAsDOM() throws XMLDBException {
        if (null != node) {
            return node;
        }
        if (null == content) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
        } catch (Exception e) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Resource '" + id + "' is not well-formed XML: " + e.getMessage(), e);
        }
    }

    public void setContentAsDOM(Node value) throws XMLDBException {
        if (null == value) {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "No DOM content");
        }
        content = XmlHelper.domToString(value);
        node = null;
    }

    public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
        Object text = getContent();
        if (null == text) {
            return;
        }
        if (null == content && node instanceof Attr) {
            try {
                char[] chars = text.toString().toCharArray();
                handler.startDocument();
                handler.characters(chars, 0, chars.length);
                handler.endDocument();
            } catch (SAXException e) {
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
            }
            return;
        }
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            Iterator it = saxFeatures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                f.setFeature((String) e.getKey(), ((Boolean) e.getValue()).booleanValue());
            }
            XMLReader reader = f.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(text.toString())));
        } catch (Exception e) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
    }

    /**
     * @return a handler whose events, once the document ends, become the content
     */
    public ContentHandler setContentAsSAX() throws XMLDBException {
        try {
            SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
            TransformerHandler th = tf.newTransformerHandler();
            final StringWriter writer = new StringWriter();
            th.setResult(new StreamResult(writer));
            XMLFilterImpl filter = new XMLFilterImpl() {
                public void endDocument() throws SAXException {
                    super.endDocument();
                    content = writer.toString();
                    node = null;
                }
            };
            filter.setContentHandler(th);
            return filter;
        } catch (TransformerConfigurationException e) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
    }

    public void setSAXFeature(String feature, boolean value) {
        saxFeatures.put(feature, Boolean.valueOf(value));
    }

    public boolean getSAXFeature(String feature) {
        Boolean b = (Boolean) saxFeatures.get(feature);
        return null != b && b.booleanValue();
    }

    public String toString() {
        return "XMLResource[" + id + "]";
    }
}
