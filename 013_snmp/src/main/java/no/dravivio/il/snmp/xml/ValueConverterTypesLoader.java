/*
 * Builds named ValueConverter instances from a Types document and registers each one in the
 * current container under its value attribute.
 */
package no.dravivio.il.snmp.xml;

import java.lang.reflect.Constructor;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.ValueConverter;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class ValueConverterTypesLoader extends XmlConfigLoader {

    private static Category cat = Category.getInstance("ValueConverterTypesLoader");
    private XmlTagMapper definitionMap = new XmlTagMapper();

    public ValueConverterTypesLoader() {
        // The root handler has no logic of its own; it only scopes type elements through
        // definitionMap.
        XmlTagHandler typesTag = new XmlTagHandler("Types", definitionMap);
        definitionMap.addHandlers(new XmlTagHandler[]{typeTag});
        super.initParser(typesTag);
    }

    XmlTagHandler typeTag = new XmlTagHandler("type") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                String typeName = atts.getValue("value");
                String className = atts.getValue("class");
                String param = atts.getValue("param");
                Class vcClass = Class.forName(className);
                ValueConverter vc = null;
                // With a param, the class needs a public constructor taking one String, which is
                // called with the param text; otherwise its no-argument constructor is used.
                if (param != null) {
                    Constructor c = vcClass.getConstructor(new Class[]{String.class});
                    vc = (ValueConverter) c.newInstance(new Object[]{param});
                } else {
                    vc = (ValueConverter) vcClass.newInstance();
                }
                getCurrentContainer().add(typeName, vc);
            } catch (Exception e) {
                // Any failure, such as an unknown class name, is logged and only that type is
                // skipped.
                cat.error("", e);
            }
        }
    };
}
