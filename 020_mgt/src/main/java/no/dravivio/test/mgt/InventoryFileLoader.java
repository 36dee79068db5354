/*
 * Finds the connection details for one equipment type by reading an XML inventory file. Each call
 * parses the whole file with SAX. The handler turns each "ne" element into a NetworkResource keyed
 * by its equipmentType attribute, and the call then returns the first entry whose type matches. It
 * returns null when no entry matches. Any read or parse failure is wrapped in
 * EnvironmentException.
 */
package no.dravivio.test.mgt;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.RID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Load network resource info for a project (nesting) from a xml file
 */
public class InventoryFileLoader implements InventoryLoader {

  private final String inventoryFile;

  public InventoryFileLoader(String inventoryFile) {
    super();
    this.inventoryFile = inventoryFile;
  }

  /**
   * Nothing is cached, so every call rereads the file and picks up edits made between calls.
   */
  public NetworkResource getNetworkResource(String eqType) {
    NetworkResource res = null;
    try {
      InvHandler handler = new InvHandler();
      parseXmlFile(handler);
      Collection resources = handler.getNetworkResources();
      for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
        NetworkResource tmpRes = (NetworkResource) iterator.next();
        // Uses equals on the stored type, so the match is case-sensitive and exact.
        if (tmpRes.getEquipmentType().equals(eqType)) {
          res = tmpRes;
          break;
        }
      }
    } catch (Exception e) {
        throw new EnvironmentException("Could not read or parse inventory file", e);
    }
    return res;
  }

  private void parseXmlFile(DefaultHandler handler) throws SAXException, IOException, ParserConfigurationException {
    //get a factory
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Validation is off, and the parser is told not to resolve external general or parameter
    // entities. Only the file's own content is read.
    spf.setValidating(false);
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    //get a new instance of parser
    SAXParser sp = spf.newSAXParser();

    //parse the file with the given handler for call backs
    sp.parse(new File(inventoryFile), handler);

  }

  private static class InvHandler extends DefaultHandler {
    /**
     * Keyed by equipment type, so when two "ne" elements share a type, the later one replaces the
     * earlier one.
     */
    private Map resMap = new HashMap();

    public InvHandler() {
      super();
    }

    public Collection getNetworkResources() {
      return resMap.values();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
      // Matches on the qualified name, so an element written with a namespace prefix is not picked
      // up.
      if (qName.equals("ne")) {
        int length = atts.getLength();
        String eqType = null;
        String user = null;
        String password = null;
        String rid = null;
        // Attributes other than the four known names are ignored. A known attribute that is
        // missing stays null and is passed to the constructor as null.
        for (int i = 0; i < length; i++) {
          String name = atts.getQName(i);
          String value = atts.getValue(i);
          if (name.equals("equipmentType")) {
            eqType = value;
          } else if (name.equals("user")) {
            user = value;
          } else if (name.equals("password")) {
            password = value;
          } else if (name.equals("ip")) {
            // The ip attribute's value becomes the resource id handed to the RID constructor.
            rid = value;
          }
        }
        NetworkResource res = new NetworkResource(eqType, user, password, new RID(rid));
        resMap.put(res.getEquipmentType(), res);
      }
    }

  }

}
