/*
 * Parses a services XML file into an ApplicationProfile using SAX tag handlers for applications,
 * profile, service and property. Each container handler pushes its object onto the "props" stack
 * of the XmlContext and pops it at the end tag. A property tag sets its name and value on whatever
 * object is on top of that stack, so it lands on the application, profile or service that encloses
 * it. The tag mappers decide which child tags are handled inside each element.
 */
package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

public class ServicesXmlLoader extends XmlConfigLoader {

    private XmlTagMapper applicationsMap = new XmlTagMapper();

    private XmlTagMapper profileMap = new XmlTagMapper();

    private XmlTagMapper serviceMap = new XmlTagMapper();

    public ServicesXmlLoader() {
        // Field initializers run before this body, so every handler already exists here. The
        // mappers are declared above the handlers, so each handler receives a constructed mapper.
        applicationsMap.addHandlers(new XmlTagHandler[] { propertyTag, profileTag });
        profileMap.addHandlers(new XmlTagHandler[] { propertyTag, serviceTag });
        serviceMap.addHandler(propertyTag);
        initParser(applicationsTag);
    }

    XmlTagHandler applicationsTag = new XmlTagHandler("applications", applicationsMap) {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                // The current container becomes the target for properties directly under
                // <applications>.
                context.push("props", getCurrentContainer());
            } catch (Exception e) {
                log.error("TAG: applications", e);
            }
        }
    };

    XmlTagHandler profileTag = new XmlTagHandler("profile", profileMap) {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                String name = atts.getValue("name");
                // A missing "extends" attribute leaves the name null, so no parent profile is ever
                // resolved.
                String extend = atts.getValue("extends");

                ApplicationProfile app = (ApplicationProfile) getCurrentContainer();

                ServiceProfile profile = new ServiceProfile(name);
                profile.setExtendedProfile(extend);
                app.add(profile);
                context.push("props", profile);
            } catch (Exception e) {
                log.error("TAG: profile", e);
            }
        }

        public void endElement(XmlContext context) {
            try {
                context.pop("props");
            } catch (Exception e) {
                log.error("ENDTAG: profile", e);
            }
        }
    };

    XmlTagHandler serviceTag = new XmlTagHandler("service", serviceMap) {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                // The enclosing profile must be on top of the stack; otherwise the cast fails and
                // the error is only logged.
                ServiceProfile profile = (ServiceProfile) context.peek("props");
                String name = atts.getValue("name");
                String classname = atts.getValue("class");
                List depends = createList(atts.getValue("depends"));

                ServiceProperties entry = new ServiceProperties(name, classname, depends);
                profile.add(entry);
                context.push("props", entry);
            } catch (Exception e) {
                log.error("TAG: service", e);
            }
        }

        public void endElement(XmlContext context) {
            try {
                context.pop("props");
            } catch (Exception e) {
                log.error("ENDTAG: service", e);
            }
        }
    };

    XmlTagHandler propertyTag = new XmlTagHandler("property") {
        public void startElement(Attributes atts, XmlContext context) {
            try {
                // Any failure here, such as a stack top that is not a PropertyProvider, is only
                // logged and parsing goes on.
                PropertyProvider props = (PropertyProvider) context.peek("props");
                String name = atts.getValue("name");
                String val = atts.getValue("value");
                props.setProperty(name, val);
            } catch (Exception e) {
                log.error("TAG: property", e);
            }
        }
    };

    /**
     * Splits on spaces, commas, semicolons and colons and drops empty tokens: "a, b;c" gives [a,
     * b, c]. A missing attribute gives an empty list rather than null, so dependency checks find a
     * list for every loaded service.
     */
    private static List createList(String val) {
        List result = new ArrayList();
        if (val != null) {
            StringTokenizer st = new StringTokenizer(val, " ,;:");
            while (st.hasMoreTokens()) {
                result.add(st.nextToken());
            }
        }
        return result;
    }

}
