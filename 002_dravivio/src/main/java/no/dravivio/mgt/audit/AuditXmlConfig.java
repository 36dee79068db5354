/*
 * Reads and writes the audit function settings as a "functions" XML document whose "function"
 * elements carry name, enabled and locked attributes. While parsing, the top handler puts an empty
 * map into the parser context. The function handler builds an AuditFunction at each element start
 * and, at the element end, files it in that map under its name. load returns that map, and write
 * turns such a map back into the same document form.
 */
package no.dravivio.mgt.audit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuditXmlConfig {

  private XmlTagMapper topMap = new XmlTagMapper();
  private XmlTagMapper functionMap = new XmlTagMapper();


  /**
   * Creates the map that functionTag fills; load reads it back from the parser under the key
   * "functions".
   */
  XmlTagHandler topTag = new XmlTagHandler("functions", topMap) {
    public void startElement(Attributes atts, XmlContext context) throws SAXException {
      context.set("functions", new HashMap());
    }
  };

  XmlTagHandler functionTag = new XmlTagHandler("function", functionMap) {
    public void startElement(Attributes atts, XmlContext context) throws SAXException {
      try {
        AuditFunction func = new AuditFunction();
        // A missing enabled attribute means enabled; any other value than "true", for example
        // "TRUE", disables the function.
        func.setFunction(atts.getValue("name"));
        String enabled = atts.getValue("enabled");
        if(enabled == null || enabled.equals("true"))  {
          func.setEnabled(true);
        }  else {
          func.setEnabled(false);
        }

        // A missing locked attribute means unlocked; any value other than "false", for example
        // "yes", locks it.
        String locked = atts.getValue("locked");
        if(locked == null || locked.equals("false"))  {
          func.setLocked(false);
        }  else {
          func.setLocked(true);
        }

        context.set("func", func);
      } catch (Exception e) {
        log.error("", e);
      }
    }
    public void endElement(XmlContext context) throws SAXException {
      try {
        AuditFunction func = (AuditFunction) context.get("func");
        Map functions = (Map) context.get("functions");
        // Entries are keyed by name, so a later function with the same name replaces an earlier
        // one.
        functions.put(func.getFunction(), func);
      } catch (Exception e) {
        log.error("", e);
      }
    }
  };


  public Map load(InputStream is) throws SAXException, IOException  {
    DefaultXmlParser parser = new DefaultXmlParser();
    // The function handler has to be registered under the top tag before parsing starts.
    topMap.addHandler(functionTag);
    parser.initParser(topTag);
    parser.parseDocument(is);
    return (Map) parser.getData("functions");
  }

  public void write(OutputStream os, Map functions)   {
    // Entries come out in the map's iteration order, and the booleans are printed as "true" or
    // "false", which load reads back. Closing the writer also closes the given stream.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, Charset.forName("ISO-8859-1")));
    pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    pw.println("<functions>");
    for (Iterator iter = functions.values().iterator(); iter.hasNext();) {
      AuditFunction element = (AuditFunction) iter.next();
      pw.println(" <function name=\"" + escapeXml(element.getFunction()) + "\" enabled=\"" + element.isEnabled() + "\" locked=\"" +element.isLocked() + "\"/>");
    }
    pw.println("</functions>");
    pw.close();
  }

  /**
   * Characters above 0xFF become numeric references because ISO-8859-1 cannot hold them; for
   * example, U+20AC is written as "&#8364;". Using codePointAt with charCount turns a surrogate
   * pair into one reference, and a null value becomes "null".
   */
  private static String escapeXml(String value) {
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      i += Character.charCount(cp);
      if (cp == '&') {
        sb.append("&amp;");
      } else if (cp == '<') {
        sb.append("&lt;");
      } else if (cp == '>') {
        sb.append("&gt;");
      } else if (cp == '"') {
        sb.append("&quot;");
      } else if (cp > 0xFF) {
        sb.append("&#").append(cp).append(';');
      } else {
        sb.append((char) cp);
      }
    }
    return sb.toString();
  }


}
