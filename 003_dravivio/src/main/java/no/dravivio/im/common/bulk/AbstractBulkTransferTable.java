/*
 * Base for XML bulk loaders: a subclass registers its root handler through initParser, then load
 * parses a stream with it. Parse errors are logged with their wrapped cause and position before
 * being rethrown.
 */
package no.dravivio.im.common.bulk;

import java.io.IOException;
import java.io.InputStream;

import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The <code>AbstractBulkTransferTable</code> class
 */
public abstract class AbstractBulkTransferTable
{
  private static Category cat = Category.getInstance("im.common.bulk.AbstractBulkTransferTable");


  private XmlTagMapper topMapper;

  /**
   * Init tha parser. Call this from constructors of derived classes.
   *
   * @param topHandler
   */
  protected void initParser(XmlTagHandler topHandler)
  {
    topMapper = new XmlTagMapper(new XmlTagHandler[] {topHandler});
  }

  /**
   * Parses the given XML source using the registered handlers.
   */
  public void load(InputStream is) throws SAXException, IOException
  {
    // Calling load before initParser leaves no mapper to drive the parser, so it fails here.
    if(topMapper == null) {
      throw new IllegalStateException("Loader not initialized - handlers not registered");
    }
    // A new parser is built on every call, while the same mapper is reused across loads.
    DefaultXmlParser parser = new DefaultXmlParser();
    parser.initParser(topMapper);
    try {
      parser.parseDocument(is);
    }
    catch(SAXException se) {
      // This is null when the SAXException wraps no other exception, and then the log entry has no
      // cause attached.
      Throwable t = se.getException();
      cat.error("Failed parsing xml source",t);
      
      if(se instanceof SAXParseException) {
    	SAXParseException spe = (SAXParseException) se;
    	cat.error("Error locaded at line "+spe.getLineNumber()+", col "+spe.getColumnNumber());
      }
      throw se;
    }

  }


}
