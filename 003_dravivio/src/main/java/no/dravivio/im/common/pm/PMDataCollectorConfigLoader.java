/*
 * Parses the XML collector configuration: a pmcollectors root holding pmclass elements, each
 * listing collector elements by their name attribute. The handlers share state through the
 * XmlContext. A pmclass start stores its name and a fresh list, each collector appends its name,
 * and the pmclass end adds name and list to the current container, which
 * PMDataCollector.getCollectors reads by PM class. XML order becomes the order in which collectors
 * are tried.
 */
package no.dravivio.im.common.pm;

import java.util.ArrayList;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * This class is used for vendors to configure their data collectors for performance
 * managment.
 */
public class PMDataCollectorConfigLoader extends XmlConfigLoader {

    private static final String CURRENT_PMCLASS = "curr_pmclass";
    private static final String CURRENT_COLLECTORS = "curr_collectors";

    private XmlTagMapper configMap = new XmlTagMapper();
    private XmlTagMapper pmclassMap = new XmlTagMapper();

    /**
     * Field initializers run before this body, so pmclassTag and collectorTag are already set when
     * they are registered here.
     */
    public PMDataCollectorConfigLoader() {
        configMap.addHandlers(new XmlTagHandler[]{pmclassTag});
        XmlTagHandler pmcollectorsTag = new XmlTagHandler("pmcollectors", configMap);

        pmclassMap.addHandlers(new XmlTagHandler[]{collectorTag});

        super.initParser(pmcollectorsTag);
    }

    XmlTagHandler pmclassTag = new XmlTagHandler("pmclass", pmclassMap) {

        @Override
        public void startElement(Attributes atts, XmlContext stack) {
            String name = atts.getValue("name");
            stack.set(CURRENT_PMCLASS, name);
            // A new list for each pmclass keeps the collectors of different classes apart.
            stack.set(CURRENT_COLLECTORS, new ArrayList());
        }

        @Override
        public void endElement(XmlContext stack) {
            String name = (String) stack.get(CURRENT_PMCLASS);
            ArrayList collectors = (ArrayList) stack.get(CURRENT_COLLECTORS);
            PMDataCollectorConfigLoader.this.getCurrentContainer().add(name, collectors);
        }
    };

    XmlTagHandler collectorTag = new XmlTagHandler("collector") {

        @Override
        public void startElement(Attributes atts, XmlContext stack) {
            String name = atts.getValue("name");
            ArrayList collectors = (ArrayList) stack.get(CURRENT_COLLECTORS);
            // Names are appended in document order.
            collectors.add(name);
        }
    };
}
