package no.dravivio.il.snmp.xml;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Loads a "cacheconfig" document (&lt;eqType&gt;.cacheconfig.xml) into the current container:
 * the names of what the SNMP cache of the equipment type holds, a table entry, column or scalar
 * name, or an MBean class.
 * <pre>
 * &lt;cacheconfig&gt;
 *   &lt;cache name="ifEntry"/&gt;
 * &lt;/cacheconfig&gt;
 * </pre>
 */
public class CacheConfigLoader extends XmlConfigLoader {

    private XmlTagMapper rootMap = new XmlTagMapper();

    public CacheConfigLoader() {
        rootMap.addHandlers(new XmlTagHandler[]{cacheTag});
        super.initParser(new XmlTagHandler("cacheconfig", rootMap));
    }

    XmlTagHandler cacheTag = new XmlTagHandler("cache") {
        public void startElement(Attributes atts, XmlContext context) {
            String name = atts.getValue("name");
            getCurrentContainer().add(name, name);
        }
    };
}
