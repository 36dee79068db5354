/*
 * Sets up a parser for an XML document whose apf element holds rule elements, and copies each
 * rule's condition and signature attributes into the container being loaded. The constructor wires
 * the handlers, and the base class runs the parse and supplies the current container.
 */
package no.dravivio.bs.fm.apc.wm;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

public class AutoAckLoader extends XmlConfigLoader {

    private static Logger logger = Logger.getLogger();
    private XmlTagMapper apfMap = new XmlTagMapper();

    public AutoAckLoader() {
        super();
        XmlTagHandler apfTag = new XmlTagHandler("apf", apfMap);
        // ruleTag is an instance field initializer, so it already exists here: field initializers
        // run after super() and before the rest of the constructor body.
        apfMap.addHandler(ruleTag);
        super.initParser(apfTag);
    }



    XmlTagHandler ruleTag = new XmlTagHandler("rule") {
            public void startElement(Attributes atts, XmlContext context) {
                try {
                    ConfigContainerImpl<String> cc = getCurrentContainer();
                    cc.add("condition", atts.getValue("condition"));
                    cc.add("signature", atts.getValue("signature"));
                } catch (Exception e) {
                    // A failing rule is only logged, so parsing goes on with the next element.
                    logger.error("AutoAckLoader loader error", e);
                }
            }
    };

}
