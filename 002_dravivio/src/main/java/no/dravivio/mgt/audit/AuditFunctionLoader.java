/*
 * Parses an audit function configuration into the loader's current AuditFunctionContainer. The
 * outer functions element empties the container, and each nested function element becomes one
 * AuditFunction. startElement builds it from the name, enabled and locked attributes and parks it
 * in the XmlContext under "func", and endElement takes it back and adds it to the container.
 * Errors in either step are logged rather than passed to the parser.
 */
package no.dravivio.mgt.audit;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuditFunctionLoader extends XmlConfigLoader {

	private XmlTagMapper topMap = new XmlTagMapper();
	private XmlTagMapper functionMap = new XmlTagMapper();

	XmlTagHandler topTag = new XmlTagHandler("functions", topMap) {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {

			// note current container
			AuditFunctionContainer container = (AuditFunctionContainer) getCurrentContainer();

			// clear any old functions
			container.clear();

		}

	};

	XmlTagHandler functionTag = new XmlTagHandler("function", functionMap) {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				// create new function to store the values in
				AuditFunction func = new AuditFunction();

				// get function name
				func.setFunction(atts.getValue("name"));
				// get enabled
				String enabled = atts.getValue("enabled");
				// Absent enabled means true; any value other than the exact lowercase "true", such
				// as "TRUE" or "yes", disables the function.
				if (enabled == null || enabled.equals("true")) {
					func.setEnabled(true);
				} else {
					func.setEnabled(false);
				}

				// get locked
				String locked = atts.getValue("locked");
				// The opposite default: absent locked means unlocked, while any value other than
				// the exact "false" locks it.
				if (locked != null && !locked.equals("false")) {
					func.setLocked(true);
				} else {
					func.setLocked(false);
				}

				// store temporarily in context
				context.set("func", func);

			} catch (Exception e) {
				cat.error("", e);
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {

				// get temporary function from context
				AuditFunction func = (AuditFunction) context.get("func");

				// note current container
				AuditFunctionContainer container = (AuditFunctionContainer) getCurrentContainer();

				// add function
				container.addFunction(func);

			} catch (Exception e) {
				cat.error("", e);
			}
		}

	};

	/**
	 * Registers the function handler in the functions tag's map, then hands the top tag to the
	 * parser, so function elements nested in functions reach functionTag.
	 */
	public AuditFunctionLoader() {
		topMap.addHandler(functionTag);
		super.initParser(topTag);
	}

}
