/*
 * Routes SAX parse problems to the shared logger at error level. When a source reference was
 * given, it is added to the message in parentheses so the log names the stream being read.
 */
package no.dravivio.common.xml;

import no.dravivio.common.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class AxxXmlReaderErrorHandler implements ErrorHandler {
  private String sourceRef = null;

  public AxxXmlReaderErrorHandler() {
    this(null);
  }

  public AxxXmlReaderErrorHandler(String sRef) {
    sourceRef = sRef;
  }

  public void fatalError(SAXParseException e) {
    Logger.getLogger().error("Fatal error while reading the xml stream" + (sourceRef == null ? "" : " ("+sourceRef+")"), e);
  }

  /**
   * Warnings are also logged at error level, the same as the other two callbacks.
   */
  public void warning(SAXParseException e) {
    Logger.getLogger().error("Undefined iregularity while reading the xml stream" + (sourceRef == null ? "" : " ("+sourceRef+")"), e);
  }

  public void error(SAXParseException e) {
    Logger.getLogger().error("Error while reading the xml stream" + (sourceRef == null ? "" : " ("+sourceRef+")"), e);
  }
}
