/*
 * Parses the neenums XML config into one container entry per enumloader element, named by its
 * class attribute and holding a flat list of sign and arg strings from its nested param elements.
 * The handlers share state through the XML context: each enumloader start tag stores a new name
 * and an empty list, each param appends to that list, and the end tag adds both to the current
 * container.
 */
package no.dravivio.im.common.neenum;

import java.util.ArrayList;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DynamicEnumManagerConfigLoader extends XmlConfigLoader {

	private static final String CURRENT_ENUM_DEF = "curr_enum";

	private static final String CURRENT_PARAMS = "curr_params";

	private XmlTagMapper configMap = new XmlTagMapper();

	private XmlTagMapper paramMap = new XmlTagMapper();

	/**
	 * Field initializers run before this body, so both tag handlers already exist when they are
	 * registered here.
	 */
	public DynamicEnumManagerConfigLoader() {
		//neenums
		configMap.addHandlers(new XmlTagHandler[] { enumloaderTag });
		XmlTagHandler neenumsTag = new XmlTagHandler("neenums", configMap);
		//param tag
		paramMap.addHandlers(new XmlTagHandler[] { paramTag });

		super.initParser(neenumsTag);

	}

	XmlTagHandler enumloaderTag = new XmlTagHandler("enumloader", paramMap) {

		public void startElement(Attributes atts, XmlContext stack) throws SAXException {
			String name = atts.getValue("class");
			stack.set(CURRENT_ENUM_DEF, name);
			stack.set(CURRENT_PARAMS, new ArrayList());
		}

		public void endElement(XmlContext stack) throws SAXException {
			String enum_name = (String) stack.get(CURRENT_ENUM_DEF);
			ArrayList enum_params = (ArrayList) stack.get(CURRENT_PARAMS);
			DynamicEnumManagerConfigLoader.this.getCurrentContainer().add(enum_name, enum_params);
		}
	};

	XmlTagHandler paramTag = new XmlTagHandler("param") {
		public void startElement(Attributes atts, XmlContext stack) throws SAXException {
			String sign = atts.getValue("sign");
			String arg = atts.getValue("arg");
			// Appending sign before arg keeps the list in pairs, so two param tags give four
			// entries: class name, argument, class name, argument.
			ArrayList all_params = (ArrayList) stack.get(CURRENT_PARAMS);
			all_params.add(sign);
			all_params.add(arg);
		}
	};

}
