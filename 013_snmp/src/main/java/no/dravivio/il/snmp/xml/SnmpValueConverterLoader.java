/*
 * Loads SNMP value converter settings into the current SnmpValueConverterContainer. The root
 * element records the adapter type, each converter element names a type, and each oid inside it is
 * registered under that type. The container is initialized when the root element closes, after all
 * oids have been added.
 */
package no.dravivio.il.snmp.xml;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpValueConverterContainer;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SnmpValueConverterLoader extends XmlConfigLoader {

    private static Category cat = Category.getInstance("SnmpValueConverterLoader");
    private XmlTagMapper vcMap = new XmlTagMapper();
    private XmlTagMapper converterMap = new XmlTagMapper();

    public SnmpValueConverterLoader() {
        vcMap.addHandlers(new XmlTagHandler[]{converterTag});
        converterMap.addHandlers(new XmlTagHandler[]{oidTag});
        super.initParser(vcTag);
    }

    XmlTagHandler vcTag = new XmlTagHandler("ValueConverter", vcMap) {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            ServiceLocator locator = ServiceLocator.getInstance();
            // The adapter type comes from the registered SnmpFactory's name; without a factory an
            // error is logged and no type is set, but the oids still load.
            SnmpFactory factory = (SnmpFactory) locator.lookup("SnmpFactory", false);
            if (factory == null) {
                cat.error("load: couldn't load factory");
            } else {
                String adapterType = factory.getName();
                ((SnmpValueConverterContainer) getCurrentContainer()).setAdapterType(adapterType);
            }
        }

        public void endElement(XmlContext context) {
            try {
                ((SnmpValueConverterContainer) getCurrentContainer()).initContainer();
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler converterTag = new XmlTagHandler("converter", converterMap) {

        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String vcType = atts.getValue("type");
                // Stored in the context for the oid children that follow.
                context.set("vcType", vcType);
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };


    XmlTagHandler oidTag = new XmlTagHandler("oid") {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String key = atts.getValue("value");
                Object value = context.get("vcType");
                ((SnmpValueConverterContainer) getCurrentContainer()).addOid(key, value.toString());
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };
}
