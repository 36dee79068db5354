/*
 * Parses an XML document with root element orderitems, whose item children carry physical and
 * order attributes, and adds each physical/order pair to the loader's current container. The
 * constructor must build the tag mapper and register the item handler before passing the root
 * handler to initParser.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * XML loader for DeviceHardwareOrderItemsConfig XML files
 */
public class DeviceHardwareOrderItemsConfigLoader extends XmlConfigLoader {
  
  private XmlTagMapper orderitemsMap;
  
  public DeviceHardwareOrderItemsConfigLoader() {
    super();
    orderitemsMap = new XmlTagMapper();
    XmlTagHandler root = new XmlTagHandler("orderitems", orderitemsMap); 
    // itemTag is an instance field initializer, so it has already run after super() returns and is
    // non-null when registered here.
    orderitemsMap.addHandlers(new XmlTagHandler[] {itemTag});
    initParser(root);
  }
  
  XmlTagHandler itemTag = new XmlTagHandler("item") {
    public void startElement(Attributes atts, XmlContext context) {
      String physical = atts.getValue("physical");
      String orderid = atts.getValue("order");
      DeviceHardwareOrderItemsConfigLoader.this.getCurrentContainer().add(physical, orderid);
    } 
  };

}
