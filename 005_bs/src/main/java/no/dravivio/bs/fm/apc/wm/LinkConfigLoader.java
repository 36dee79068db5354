/*
 * Parses an XML document whose apf element holds alarm elements and gathers every alarmid
 * attribute into one set, stored in the container under alarmIdSet, the key Lnk reads from its
 * configuration. The handler builds the set on the first alarm element and keeps it in the parse
 * context, so each later element adds to the same set.
 */
package no.dravivio.bs.fm.apc.wm;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkConfigLoader extends XmlConfigLoader {

    private static Logger logger = Logger.getLogger();
    private XmlTagMapper apfMap = new XmlTagMapper();

    public LinkConfigLoader() {
        super();
        XmlTagHandler apfTag = new XmlTagHandler("apf", apfMap);
        apfMap.addHandler(alarmTag);
        super.initParser(apfTag);
    }



    XmlTagHandler alarmTag = new XmlTagHandler("alarm") {
            public void startElement(Attributes atts, XmlContext context) throws SAXException {
                try {
                    // Only the first alarm element finds no set here; it creates one and registers
                    // it in both the container and the context.
                    Set alarmIdSet = (Set) context.get("alarmIdSet");
                    if(alarmIdSet == null) {
                        alarmIdSet = new HashSet();
                        ConfigContainerImpl cc = getCurrentContainer();
                        cc.add("alarmIdSet", alarmIdSet);
                        context.set("alarmIdSet", alarmIdSet);
                    }
                    String alarmId = atts.getValue("alarmid");
                    // A repeated alarmid collapses into one entry; if the attribute is absent, SAX
                    // returns null and null is added.
                    alarmIdSet.add(alarmId);
                } catch (Exception e) {
                    logger.error("Loader error", e);
                }
            }
    };

}
