package no.dravivio.il.snmp.xml;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.SnmpTrapMapperData;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * Loads a "trapcfg" document into the current SnmpTrapMapperData:
 * <pre>
 * &lt;trapcfg&gt;
 *   &lt;constant name="TRAP_ALARM_POINT" value="xTrapAlarmMoClass"/&gt;
 *   &lt;moclass id="2" class="..." oid="slot:" oidtype="2" layerrate="0"/&gt;
 *   &lt;alarm key="2:5" mbean="..." id="1.2.5" description="..."/&gt;
 *   &lt;event key="1:9" mbean="..." id="2.1.9" description="..." asalarm="false" aspsevent="false"/&gt;
 *   &lt;psevent key="3:1" mbean="..." id="2.50.1" description="..." type="..."/&gt;
 * &lt;/trapcfg&gt;
 * </pre>
 * A bad element is logged and skipped.
 */
public class TrapConfigLoader extends XmlConfigLoader {

    private static Category cat = Category.getInstance("TrapConfigLoader");

    private XmlTagMapper rootMap = new XmlTagMapper();

    public TrapConfigLoader() {
        rootMap.addHandlers(new XmlTagHandler[]{constantTag, moclassTag, alarmTag, eventTag, pseventTag});
        super.initParser(new XmlTagHandler("trapcfg", rootMap));
    }

    private SnmpTrapMapperData data() {
        return (SnmpTrapMapperData) getCurrentContainer();
    }

    private static int intAtt(Attributes atts, String name, int dflt) {
        String v = atts.getValue(name);
        return (v == null) ? dflt : Integer.parseInt(v.trim());
    }

    XmlTagHandler constantTag = new XmlTagHandler("constant") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                data().addConstant(atts.getValue("name"), atts.getValue("value"));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler moclassTag = new XmlTagHandler("moclass") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                data().addMoClass(atts.getValue("id"), atts.getValue("class"), atts.getValue("oid"),
                                  intAtt(atts, "oidtype", 1), intAtt(atts, "layerrate", 0));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler alarmTag = new XmlTagHandler("alarm") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                data().addAlarm(atts.getValue("key"), atts.getValue("mbean"), atts.getValue("id"),
                                atts.getValue("description"));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler eventTag = new XmlTagHandler("event") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                data().addEvent(atts.getValue("key"), atts.getValue("mbean"), atts.getValue("id"),
                                atts.getValue("description"), "true".equalsIgnoreCase(atts.getValue("asalarm")),
                                "true".equalsIgnoreCase(atts.getValue("aspsevent")));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };

    XmlTagHandler pseventTag = new XmlTagHandler("psevent") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                data().addPSEvent(atts.getValue("key"), atts.getValue("mbean"), atts.getValue("id"),
                                  atts.getValue("description"), atts.getValue("type"));
            } catch (Exception e) {
                cat.error("", e);
            }
        }
    };
}
