package no.dravivio.il.snmp.xml;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.SnmpTrapMapper;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * Loads a "traps" document into the current SnmpTrapMapper:
 * <pre>
 * &lt;traps&gt;
 *   &lt;constant name="ROOT_CLASS" value="..."/&gt;
 *   &lt;trapmapper enterprise="xEdge" class="...TrapMapper" cfg="AXXEDGE" default="true"/&gt;
 * &lt;/traps&gt;
 * </pre>
 * The enterprise is the MIB name (or dotted OID) of the trap enterprise; cfg is the id of the
 * "trapcfg" configuration handed to the mapper's String constructor.
 */
public class TrapMapperLoader extends XmlConfigLoader {

    private static Category cat = Category.getInstance("TrapMapperLoader");

    private XmlTagMapper rootMap = new XmlTagMapper();

    public TrapMapperLoader() {
        rootMap.addHandlers(new XmlTagHandler[]{constantTag, mapperTag});
        super.initParser(new XmlTagHandler("traps", rootMap));
    }

    XmlTagHandler constantTag = new XmlTagHandler("constant") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                ((SnmpTrapMapper) getCurrentContainer()).addConstant(atts.getValue("name"), atts.getValue("value"));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler mapperTag = new XmlTagHandler("trapmapper") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                ((SnmpTrapMapper) getCurrentContainer()).addTrapMapper(atts.getValue("enterprise"), atts.getValue("class"),
                        atts.getValue("cfg"), null, "true".equalsIgnoreCase(atts.getValue("default")));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };
}
