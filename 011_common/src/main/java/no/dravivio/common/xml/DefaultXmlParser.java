/*
 * Drives SAX parsing through a stack of tag mappers, each of which chooses a handler for an
 * element name. Each parseDocument variant makes a fresh XmlContext and feeds events into the
 * single inner ParserHandler, either from a SAX reader (Xerces by class name, otherwise the
 * platform default) or from a given simple parser. On a start tag, the current mapper's handler
 * receives the attributes, and that handler's own mapper is pushed with the tag recorded as its
 * owner. On the owner's end tag the mapper is popped, and the outer mapper's handler receives the
 * buffered text and the end call. Unknown tags, and tags mapped to IgnoreHandler, are skipped
 * along with their whole subtree unless strict parsing is on.
 */
package no.dravivio.common.xml;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import no.dravivio.common.ResourceRepository;

import org.apache.commons.collections.ArrayStack;
import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class DefaultXmlParser {
  private static Category log = Category.getInstance("DefaultXmlParser");
  private XmlTagMapper currentMapper;
  /**
   * Holds only the outer mappers; currentMapper is kept outside the stack, so the stack is empty
   * while just the root mapper is active.
   */
  private ArrayStack stack = new ArrayStack();
  private XmlContext context;
  private ParserHandler parserHandler = new ParserHandler();
  /**
   * When true, an unknown start tag is logged as an error and its children are still offered to
   * the current mapper instead of being skipped.
   */
  private boolean strictParsing = false;

  /**
   * Sets no mapper, so one must be supplied through initParser or addHandler before parsing;
   * startElement looks up tags in currentMapper.
   */
  public DefaultXmlParser() {
    context = new XmlContext();
  }

  public DefaultXmlParser(String handlerPackageName) {
    initParser(handlerPackageName);
  }

  // SAX Handling Methods
  /**
   * Parse an XML document from the named file.
   *
   * @param filename
   */
  public void parseDocument(String filename) throws org.xml.sax.SAXException, java.io.IOException {
    // A new context for every parse means getData only sees values stored during the most recent
    // document.
    context = new XmlContext();
    context.setParser(this);

    XMLReader parser = null;
    try {
      // Falls back to the platform default reader when the Xerces class cannot be created.
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (Exception e) {
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
    }
    parser.setContentHandler(parserHandler);
    parser.setErrorHandler(new AxxXmlReaderErrorHandler(filename));

    if (log.isDebugEnabled()) {
        log.debug("parseDocument:"+filename);
    }

    // The file is opened through ResourceRepository, and the finally block closes the stream even
    // when parsing throws.
    InputStream is = ResourceRepository.getInstance().getResourceInputStream(new File(filename));
    try {
      parser.parse(new org.xml.sax.InputSource(is));
    } finally {
      if (is != null) is.close();
    }
  }

  /**
   * Parse an XML document from the given stream.
   *
   * @param is
   */
  public void parseDocument(InputStream is) throws org.xml.sax.SAXException, java.io.IOException {
    parseDocument(is, null);
  }

  /**
   * Parse an XML document from the given stream.
   *
   * @param is
   * @param sourceRef reference to the source, used in error messages
   */
  public void parseDocument(InputStream is, String sourceRef) throws org.xml.sax.SAXException, java.io.IOException {
    context = new XmlContext();
    context.setParser(this);
    XMLReader parser = null;
    try {
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (Exception e) {
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
    }
    parser.setErrorHandler(new AxxXmlReaderErrorHandler(sourceRef));
    parser.setContentHandler(parserHandler);
    // The stream is not closed here; it stays with the caller.
    parser.parse(new org.xml.sax.InputSource(is));
  }

  /**
   * Parse an XML document from the given reader.
   *
   * @param reader
   */
  public void parseDocument(Reader reader) throws org.xml.sax.SAXException, java.io.IOException {
    parseDocument(reader, null);
  }

  /**
   * Parse an XML document from the given reader.
   *
   * @param reader
   * @param sourceRef reference to the source, used in error messages
   */
  public void parseDocument(Reader reader, String sourceRef) throws org.xml.sax.SAXException, java.io.IOException {

    context = new XmlContext();
    context.setParser(this);
    XMLReader parser = null;
    try {
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (Exception e) {
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
    }
    parser.setContentHandler(parserHandler);
    parser.setErrorHandler(new AxxXmlReaderErrorHandler(sourceRef));
    // The reader is not closed here; it stays with the caller.
    parser.parse(new org.xml.sax.InputSource(reader));
  }

  /**
   * Parse a file with the given simple SAX parser.
   *
   * @param simpleSAXParser
   * @param file
   */
  public void parseDocument(ISAXParser simpleSAXParser, String file) throws Exception {
    context = new XmlContext();
    context.setParser(this);
    FileReader fr = new FileReader(file);
    try {
      // The simple parser drives ParserHandler through its DocHandler methods, reading the file as
      // characters.
      simpleSAXParser.parse(parserHandler, fr);
    } finally {
      fr.close();
    }
  }

  /** Initialize the parser, adding top level tag handlers
   * from the specified package (class instances implementing
   * XmlTagHandler).
   * @param packageName The specified package name
   */
  public void initParser(String packageName) {
    XmlTagMapper mapper = new XmlTagMapper(packageName);
    initParser(mapper);
  }

  public void initParser(XmlTagHandler handler) {
    initParser(new XmlTagHandler[]{handler});
  }

  public void initParser(XmlTagHandler[] handlerList) {
    XmlTagMapper mapper = new XmlTagMapper(handlerList);
    initParser(mapper);
  }

  public void initParser(XmlTagMapper mapper) {
    // Replaces the stack, so mappers pushed by earlier parsing are dropped.
    stack = new ArrayStack();
    pushMapper(mapper);
  }

  public void addHandler(XmlTagHandler handler) {
    // Only takes effect while no mapper is set; once one exists, the handler is not added.
    if (currentMapper == null) {
      XmlTagMapper mapper = new XmlTagMapper(new XmlTagHandler[]{handler});
      pushMapper(mapper);
    }
  }

  public void setStrictParsing(boolean strictParsing) {
    this.strictParsing = strictParsing;
  }

  public Object getData(String key) {
    return context.get(key);
  }

  public void pushMapper(XmlTagMapper mapper) {
    // Example: with root R active, pushing A leaves stack [R] with A current; popMapper then
    // restores R and empties the stack.
    if (currentMapper != null) stack.push(currentMapper);
    currentMapper = mapper;
  }

  public void popMapper() {
    // Popping with an empty stack leaves currentMapper null.
    if (!stack.isEmpty()) currentMapper = (XmlTagMapper) stack.pop();
    else currentMapper = null;
  }

  private class ParserHandler implements org.xml.sax.ContentHandler, DocHandler {
    private org.xml.sax.Locator locator;
    private XmlTagHandler currentHandler;
    /**
     * Tells "nothing buffered" apart from an empty buffer, so setValue is only called once some
     * characters have arrived.
     */
    private boolean currentStringNull = true;
    private StringBuilder currentString = new StringBuilder();
    /**
     * Name of the element whose subtree is being skipped, or null during normal parsing;
     * ignoreLevel counts start tags nested inside it.
     */
    private String ignoreTag;
    private int ignoreLevel;

    /**
     * Buffers a character array in the parsed document.
     *
     * @param ch
     * @param start
     * @param length
     */
    public void characters(char[] ch, int start, int length) {
      // Text inside a skipped subtree is discarded.
      if (ignoreTag == null) {
        currentString.append(ch, start, length);
        currentStringNull = false;
      }
    }

    public void text(String text) {
      currentString.append(text.toCharArray(), 0, text.length());
      currentStringNull = false;
    }

    public void endDocument() {}
    public void endPrefixMapping(String prefix) {}
    public void ignorableWhitespace(char[] ch, int start, int length) {}
    public void processingInstruction(String target, String data) {}
    public void setDocumentLocator(org.xml.sax.Locator locator) {
      this.locator = locator;
    }
    public void skippedEntity(String name) {}
    public void startDocument() {}
    public void startPrefixMapping(String prefix, String uri) {}

    public void error(String error) {
    	// Without a locator, the message is logged with no position.
    	if (locator == null) {
    		log.error(error);
    		return;
    	}
    	log.error(error
		+ " at line " + locator.getLineNumber()
		+ ", column " + locator.getColumnNumber()
		+ " in " + locator.getSystemId() );
    }
    public void throwSAXException(String error) throws org.xml.sax.SAXException {
        throw new org.xml.sax.SAXException(error
                + " at line " + locator.getLineNumber()
                + ", column " + locator.getColumnNumber()
                + " in " + locator.getSystemId() );
    }
    public void throwSAXException(String error, Exception e) throws org.xml.sax.SAXException {
        throw new org.xml.sax.SAXException(error
                + " at line " + locator.getLineNumber()
                + ", column " + locator.getColumnNumber()
                + " in " + locator.getSystemId(), e );
    }
    /**
     * Table processor on start tag. Delegates contents to the previous
     * handler.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param atts
     * @throws org.xml.sax.SAXException
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws org.xml.sax.SAXException {
      if (ignoreTag == null) {
        // Only the innermost mapper is consulted, so a tag is known only where its parent's
        // handler mapped it.
        XmlTagHandler handler = currentMapper.getHandler(localName);
        if (handler != null) {
          // Uses an exact class comparison, so a subclass of IgnoreHandler is treated as an
          // ordinary handler.
          if (handler.getClass() == IgnoreHandler.class) {
            ignoreTag = localName;
            ignoreLevel = 0;
          } else {
            handler.setLocator(locator);
            // Text buffered before this child starts belongs to the enclosing element, so it goes
            // to the previous handler before the buffer is cleared; for <a>x<b>y</b></a>, "x"
            // reaches a's handler here.
            if (!currentStringNull) {
              currentHandler.setValue(currentString.toString(), context);
            }
            currentStringNull = true;
            currentString.setLength(0);
            handler.startElement(atts, context);
            currentHandler = handler;
            // The handler's mapper serves the element's children; recording the tag as owner lets
            // endElement recognise the closing tag and pop back.
            XmlTagMapper nextMapper = handler.getMapper();
            if (nextMapper != null) {
                nextMapper.setOwnerTag(localName);
                pushMapper(nextMapper);
            } else {
                // Nothing is pushed here, so the children are looked up in the same mapper as this
                // element.
                error("No mapper found entering " + localName + " from handler " + handler.getTag());
            }
          }
        } else {
          if (strictParsing) {
            error("Unknown start tag: " + localName);
          } else {
            ignoreTag = localName;
            ignoreLevel = 0;
          }
        }
      }
      else ignoreLevel++;
    }

    /**
     * Table processor on end tag. Remove all state and return to previous
     * mode.
     *
     * @param namespaceURI
     * @param localName
     * @param qName
     * @throws org.xml.sax.SAXException
     */
    public void endElement(String namespaceURI, String localName, String qName) throws org.xml.sax.SAXException {
      if (ignoreTag == null) {
        // The mapper is popped before the lookup because the closing element's handler lives in
        // the outer mapper that produced it.
        if (currentMapper.isOwnerTag(localName)) {
            popMapper();
            XmlTagHandler handler = currentMapper.getHandler(localName);
            if (handler != null) {
                if (!currentStringNull) {
                    // Text after the last child goes to the element being closed; in
                    // <a>x<b>y</b></a>, "y" reaches b's handler here.
                    handler.setValue(currentString.toString(), context);
                    currentString.setLength(0);
                    currentStringNull = true;
                }
                handler.endElement(context);
                // Drops the locator the handler received at its start tag.
                handler.setLocator(null);
            } else {
                error("Unknown end tag: " + localName);
            }
        } else {
            error("No matching end tag: " + localName);
        }
      }
      else {
        // Example: skipping <a><b/></a>: start a sets level 0, start b makes 1, end b makes 0, and
        // end a matches at 0, which clears ignoreTag.
        if (ignoreTag.equals(localName)) {
          if (ignoreLevel == 0) ignoreTag = null;
        }
        ignoreLevel--;
      }
    }

    /**
     * Wrapper for compliance with the Simple Sax Parser.
     *
     * @param tag
     * @param attributes
     * @throws java.lang.Exception
     */
    public void startElement(String tag, Hashtable attributes) throws Exception {
      // Only the qualified name and value are set; namespace URI, local name and type are null,
      // and the order follows the table's enumeration.
      AttributesImpl attr = new AttributesImpl();
      Enumeration e = attributes.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String val = (String) attributes.get(key);
        attr.addAttribute(null, null, key, null, val);
      }
      // The tag is passed as the local name, which is what the mappers look up.
      startElement(null, tag, null, attr);
    }

    /**
     * Wrapper for compliance with the Simple SAX Parser.
     *
     * @param tag
     * @throws java.lang.Exception
     */
    public void endElement(String tag) throws Exception {
      endElement(null, tag, null);
    }
  }
}
