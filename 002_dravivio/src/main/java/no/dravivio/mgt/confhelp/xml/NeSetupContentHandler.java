package no.dravivio.mgt.confhelp.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.util.ClassUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.confhelp.NeSetupLog;
import no.dravivio.mgt.confhelp.RollbackInProgressException;
import no.dravivio.mgt.confhelp.xml.val.IValueFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that builds an NeSetupLog; every element with two or more attributes becomes a
 * performed operation recorded under the MOID of the enclosing ne element.
 */
public class NeSetupContentHandler implements ContentHandler {
    private NeSetupLog log = null;
    private boolean inLog = false;
    private MOID neMoid = null;
    /**
     * Maps the class name returned by forClasses() to the factory that converts attribute text
     * into that class.
     */
    private static HashMap factories;

    /**
     * The package holding the value factory classes.
     */
    public static final String FACTORY_PACKAGE = "no.dravivio.mgt.confhelp.xml.val"; // Factory classes are expected to be found in this  package.

    /**
     * The XML root element.
     */
    public static final String ROOT_ELEMENT = "ne-setup-log"; // XML root element.
    /**
     * A network element.
     */
    public static final String NE_TAG = "ne"; // a network element.
    /**
     * The attribute for xc setup.
     */
    public static final String ATT_SNC = "snc"; // xc setup attribute
    /**
     * The tag for xc information.
     */
    public static final String XC_TAG = "xc"; // xc tag
    /**
     * The tag for structural operations.
     */
    public static final String STRUCT_TAG = "structure"; // Structural setup.
    /**
     * The spcbklm attribute.
     */
    public static final String ATT_SPCBKLM = "spcbklm"; // spcbklm attribute.
    /**
     * The time attribute.
     */
    public static final String ATT_TIME = "time"; // time attribute.
    /**
     * The first endpoint.
     */
    public static final String ATT_A = "a"; // First endpoint.
    /**
     * The second endpoint.
     */
    public static final String ATT_B = "b"; // Second endpoint.
    /**
     * The MOID for a management object.
     */
    public static final String ATT_MOID = "moid"; // MOID-tag.

    static {
        // Runs once when the class loads. A failure anywhere is printed and ends the scan, leaving
        // only the factories registered before it; attributes of other classes then stay strings.
        try {
            factories = new HashMap();
            List impls = ClassUtil.getImplementorsInClasspath(".*/mediator.*.jar", IValueFactory.class);
            Iterator iter = impls.iterator();
            while (iter.hasNext()) {
                String scls = (String) iter.next();
                Class cls = Class.forName(scls);
                // Interfaces cannot be instantiated, so they are skipped.
                if (!(cls.isInterface())) {
                    IValueFactory factory = (IValueFactory) cls.newInstance();
                    // A later factory reporting the same class name replaces the earlier one.
                    factories.put(factory.forClasses(), factory);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void endDocument() throws SAXException {
    }

    public void startDocument() throws SAXException {
        // A new log is made for each document, so getLog() returns the log of the last parsed
        // document and null before any parse.
        log = new NeSetupLog();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (ROOT_ELEMENT.equals(qName)) {
            inLog = false;
        } else if (NE_TAG.equals(qName)) {
            // Operations that follow a closed ne element are recorded with a null MOID.
            neMoid = null;
        }
    }

    /**
     * Provides the handling for start elements.
     *
     * @param namespaceURI See interface.
     * @param localName    See interface.
     * @param qName        See interface.
     * @param atts         See interface.
     *
     * @throws SAXException Thrown when we have an malformed structure.
     *
     * @see org.xml.sax.ContentHandler
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (ROOT_ELEMENT.equals(qName)) {
            inLog = true;
            // Header attributes are set only when the root element has any.
            if (0 < atts.getLength()) {
                AttributeList header = createValues(atts);
                log.setHeaderAttributes(header);
            }
        } else if (NE_TAG.equals(qName)) {
            if (!(inLog)) {
                throw new SAXException("Tag 'ne' cannot be outside of tag '" + ROOT_ELEMENT + "'");
            }
            neMoid = MOID.createMOID(atts.getValue(ATT_MOID));
        } else {
            String oper = qName; // operation.
            AttributeList opAtts = null;
            // Elements with zero or one attribute only group others and record nothing; an
            // operation needs at least two attributes.
            if (1 < atts.getLength()) { // Tags with at most one attribute are grouping tags (xc-tag for instance).
                /**
                 * Perform operation.
                 */
                opAtts = createValues(atts);
                try {
                    log.addPerformedOperation(neMoid, oper, opAtts);
                } catch (RollbackInProgressException re) {
                    // Wrapping stops the parse; the rollback exception stays reachable through the
                    // SAXException.
                    throw new SAXException("Unable to create NeSetupLog object", re);
                }
            }
        }
    }

    /**
     * An attribute "x" may be paired with "x.class" naming the Java class of its value; the
     * ".class" attribute itself is never added. For example, a="0x10" a.class="java.lang.Integer"
     * gives a = Integer 16 when an Integer factory is registered. Without a ".class" attribute, or
     * with a class that has no factory, the value stays a String.
     */
    private AttributeList createValues(Attributes atts) {
        AttributeList rc = new AttributeList();
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getQName(i);
            if (!name.endsWith(".class")) {
                String val = atts.getValue(i);
                Object real = val; // Default, a string-value.
                String clazz = atts.getValue(name + ".class");
                IValueFactory factory = (IValueFactory) factories.get(clazz);
                if (null != factory) {
                    // A factory may return null, which is then added as the value; exceptions
                    // thrown by a factory propagate out of startElement.
                    real = factory.createObject(val);
                }
                rc.add(name, real);
            }
        }
        return rc;
    }

    public NeSetupLog getLog() {
        return log;
    }
}
