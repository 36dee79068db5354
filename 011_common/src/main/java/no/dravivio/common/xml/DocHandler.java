/*
 * Callbacks for a simple event-driven parser: element start with an attribute table, element end,
 * document boundaries and text.
 */
package no.dravivio.common.xml;

import java.util.Hashtable;

public interface DocHandler {

  public void startElement(String tag, Hashtable attributes) throws Exception;
  public void endElement(String tag) throws Exception;
  public void startDocument() throws Exception;
  public void endDocument() throws Exception;
  public void text(String text) throws Exception;
}
