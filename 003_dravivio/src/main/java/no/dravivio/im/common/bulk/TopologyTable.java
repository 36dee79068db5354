/*
 * Parses a topology XML document into TopologyNode objects keyed by node id. The constructor nests
 * topodoc over topohead, nodedata and topofoot, then loads the stream at once, letting any failure
 * propagate. Each nodedata start creates a new currentNode. The node, router, mngrport and sdhport
 * handlers fill that node in, and the nodedata end stores it, so these child handlers work only
 * inside a nodedata element. The neid tag in the header records the source address, which only
 * toString uses.
 */
package no.dravivio.im.common.bulk;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.RID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TopologyTable extends AbstractBulkTransferTable {
  private String sourceIp;
  /**
   * Keyed by node id; a later node with the same id replaces the earlier one.
   */
  private Map nodes = new HashMap();

  /**
   * Shared between handlers; set at each nodedata start and filled in by that element's children.
   */
  private TopologyNode currentNode;

  /**
   * The handler fields are built before this body runs, because field initializers come first.
   */
  TopologyTable(InputStream is, RID rid) throws Exception {
    XmlTagHandler topoheadTag = new XmlTagHandler("topohead", new XmlTagMapper(new XmlTagHandler[]{neidTag}));
    // topofoot gets a mapper with no handlers.
    XmlTagHandler topofootTag = new XmlTagHandler("topofoot", new XmlTagMapper(new XmlTagHandler[]{}));
    XmlTagHandler topodocTag = new XmlTagHandler("topodoc", new XmlTagMapper(new XmlTagHandler[]{topoheadTag, nodedataTag, topofootTag}));

    initParser(topodocTag);

    load(is);
  }

  private void addNode(TopologyNode node) {
    nodes.put(node.getId(), node);
  }

  public TopologyNode[] getNodes() {
    Collection c = nodes.values();
    return (TopologyNode[]) c.toArray(new TopologyNode[c.size()]);
  }

  /**
   * Lists every node with its management ports and SDH ports, showing the peer's router address
   * when the peer id is a node in this table and the raw peer id otherwise.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("Topology data from " + sourceIp + "\n");
    sb.append("----------------------------------\n");

    TopologyNode[] nodes = getNodes();
    for (int i = 0; i < nodes.length; i++) {
      TopologyNode node = nodes[i];
      sb.append("NodeId:" + node.getId() + " (" + node.getRouterIp() + ")\n");

      Iterator mgtPorts = node.getMgtPorts().iterator();
      while (mgtPorts.hasNext()) {
        String ip = (String) mgtPorts.next();
        sb.append("  ManagementPort: " + ip + "/" + node.getMgtPortMask(ip) + "\n");
      }

      SdhPort[] sdhPorts = node.getSdhPorts();
      for (int j = 0; j < sdhPorts.length; j++) {
        SdhPort port = sdhPorts[j];
        sb.append("  SdhPort: " + port.getMySlot() + "." + port.getMyPort());
        String peerId = port.getPeerId();
        // this.nodes is needed because the local array named nodes hides the field.
        TopologyNode peerNode = (TopologyNode) this.nodes.get(peerId);
        String peer = (peerNode != null ? peerNode.getRouterIp() + " (id=" + peerId + ")" : peerId);
        sb.append(" -> " + peer + " (opposite slot/port=" + port.getPeerSlot() + "." + port.getPeerPort() + ")\n");
      }
    }

    sb.append("----------------------------------");

    return sb.toString();
  }

  XmlTagHandler sdhportTag = new XmlTagHandler("sdhport") {
    public void startElement(Attributes atts, XmlContext stack) {
      String peerid = atts.getValue("peerid");
      String myslot = atts.getValue("myslot");
      String myport = atts.getValue("myport");
      String peerslot = atts.getValue("peerslot");
      String peerport = atts.getValue("peerport");
      String linkcaps = atts.getValue("linkcaps");
      String linkflags = atts.getValue("linkflags");
      String prottype = atts.getValue("prottype");

      // Create SdhPort instance from parsed data
      SdhPort port = new SdhPort(peerid, myslot, myport, peerslot, peerport, linkcaps, linkflags, prottype);
      // Skip 10G ports
      if (!"10G".equals(linkcaps)) {
        // Stored under the port's own "slot.port" key, so a repeated pair within one node
        // overwrites the earlier port.
        currentNode.addSdhPort(port);
      }
    }
  };

  XmlTagHandler nodeTag = new XmlTagHandler("node") {
    public void startElement(Attributes atts, XmlContext stack) {
      String id = atts.getValue("id");
      // Sets the id that addNode later uses as the map key; a nodedata with no node element is
      // stored under a null id.
      currentNode.setId(id);
    }
  };

  XmlTagHandler routerTag = new XmlTagHandler("router") {
    public void startElement(Attributes atts, XmlContext stack) {
      String ip = atts.getValue("ip");
      currentNode.setRouterIp(ip);
    }
  };

  XmlTagHandler mngrportTag = new XmlTagHandler("mngrport") {
    public void startElement(Attributes atts, XmlContext stack) {
      String addr = atts.getValue("addr");
      String mask = atts.getValue("mask");
      currentNode.addMgtPort(addr, mask);
    }
  };

  XmlTagHandler neidTag = new XmlTagHandler("neid") {
    public void startElement(Attributes atts, XmlContext stack) {
      String ip = atts.getValue("ip");
      sourceIp = ip;
    }
  };

  /**
   * Each handler's children are declared above it, so they are already initialized when the
   * handler's mapper is built; moving a declaration below its parent would pass a null handler.
   */
  XmlTagHandler nodeheadTag = new XmlTagHandler("nodehead", new XmlTagMapper(new XmlTagHandler[]{routerTag, nodeTag}));

  XmlTagHandler nodedataTag = new XmlTagHandler("nodedata", new XmlTagMapper(new XmlTagHandler[]{nodeheadTag, mngrportTag, sdhportTag})) {
    public void startElement(Attributes atts, XmlContext stack) {
      // A fresh node for each nodedata element keeps ports and addresses from leaking between
      // nodes.
      currentNode = new TopologyNode();
    }

    public void endElement(XmlContext context) throws SAXException {
      // The node is added only at the end of the element, after every child has filled it in.
      addNode(currentNode);
    }
  };
}
