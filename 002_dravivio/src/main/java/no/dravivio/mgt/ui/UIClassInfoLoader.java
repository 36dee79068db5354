/*
 * Reads UI class definitions from XML made of a root "UI" element, "class" elements and nested
 * "attribute" elements. At an element's start, each handler pushes that element's XML attributes
 * onto the shared XmlContext under fixed keys, and at its end pops them to build the object. Each
 * finished class is registered through addConfig under its name. An attribute element adds its
 * result to the set that the enclosing class start pushed, so it only works inside a class.
 * Includes install a UIClassInheritanceResolver on the current container before the base loader
 * processes them.
 */
package no.dravivio.mgt.ui;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.config.ConfigEntityResolver;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UIClassInfoLoader extends XmlConfigLoader {

	/**
	 * Each mapper lists the child tags allowed one level down. attMap gets no handlers, so
	 * attribute elements take no children.
	 */
	private XmlTagMapper topMap = new XmlTagMapper();

	private XmlTagMapper classMap = new XmlTagMapper();

	private XmlTagMapper attMap = new XmlTagMapper();

	public UIClassInfoLoader() {
		// The handler fields are declared below, but field initializers run before this body, so
		// classTag and attTag already exist here.
		topMap.addHandlers(new XmlTagHandler[] {classTag});
		classMap.addHandlers(new XmlTagHandler[] {attTag});
		super.initParser(topTag);
	}

	XmlTagHandler topTag = new XmlTagHandler("UI", topMap) {
	};
	XmlTagHandler classTag = new XmlTagHandler("class", classMap) {
		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				// getValue gives null for an absent XML attribute, and that null is pushed, so the
				// end handler sees null and leaves the default.
				context.push("name", atts.getValue("name"));
				context.push("userlabel", atts.getValue("userlabel"));
				context.push("extends", atts.getValue("extends"));
				// Falls back to the "userOrdering" spelling only when "useOrdering" is absent.
				String useOrdering = atts.getValue("useOrdering");
				if (useOrdering == null) {
					useOrdering = atts.getValue("userOrdering");
				}
				context.push("useOrdering", useOrdering);
				// A fresh empty set for this class, which the nested attribute elements fill.
				context.push("atts", new UIAttributeInfoSet());
				context.push("shortUserLabel", atts.getValue("shortUserLabel"));
				context.push("image", atts.getValue("image"));
				context.push("splitNames", atts.getValue("splitNames"));
			} catch (Exception e) {
				// Any exception here is printed and parsing carries on.
				e.printStackTrace();
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				String name = context.popString("name");
				UIClassInfo classInfo = new UIClassInfo(name);
				String userLabel = context.popString("userlabel");
				if (userLabel != null) {
					classInfo.setUserLabel(userLabel);
				}
				String shortUserLabel = context
						.popString("shortUserLabel");
				if (shortUserLabel != null) {
					classInfo.setShortUserLabel(shortUserLabel);
				}
				String image = context.popString("image");
				if (image != null) {
					classInfo.setImage(image);
				}
				String useOrdering = context.popString("useOrdering");
				if (useOrdering != null) {
					classInfo.setUseOrdering(useOrdering);
				}
				String splitNames = context.popString("splitNames");
				if (splitNames != null) {
					classInfo.setSplitNames(splitNames);
				}
				UIAttributeInfoSet attributes = (UIAttributeInfoSet) context
						.pop("atts");
				// A class with no attribute children keeps null attributes rather than an empty
				// set.
				if (attributes.size() > 0) {
					classInfo.setAttributes(attributes);
				}
				String extClass = context.popString("extends");
				if (extClass != null) {
					// For example, extends="Base, Named" gives the parent set {Base, Named}.
					classInfo.setParentClasses(UIClassInfoLoader.parseList(extClass));
				}
				// Keyed by name, so a class without a name attribute is registered under null.
				UIClassInfoLoader.this.addConfig(name, classInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	XmlTagHandler attTag = new XmlTagHandler("attribute", attMap) {

		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				context.push("name", atts.getValue("name"));
				context.push("userlabel", atts.getValue("userlabel"));
				context.push("image", atts.getValue("image"));
				// The push key spells "Userlabel" with a lower-case l, different from the class
				// handler's key, and the pop below uses the same spelling.
				context.push("shortUserlabel", atts.getValue("shortUserLabel"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				String name = context.popString("name");
				String userLabel = context.popString("userlabel");
				UIAttributeInfo attInfo = new UIAttributeInfo(name, userLabel);
				String image = context.popString("image");
				if (image != null) {
					attInfo.setImage(image);
				}
				String shortUserlabel = context
						.popString("shortUserlabel");
				if (shortUserlabel != null) {
					attInfo.setShortUserLabel(shortUserlabel);
				}
				((UIAttributeInfoSet) context.peek("atts")).add(attInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	protected void handleInclude(String include) {
		ConfigEntityResolver res = getCurrentContainer().getEntityResolver();
		// Keeps an existing UIClassInheritanceResolver, along with its cache, and replaces any
		// other resolver or none.
		if (res == null || !(res instanceof UIClassInheritanceResolver)) {
			getCurrentContainer()
					.setEntityResolver(new UIClassInheritanceResolver());
		}
		super.handleInclude(include);
	}

	/**
	 * Comma and space are both delimiters and empty tokens are skipped. For example, "A, B,,A"
	 * gives [A, B], in first-seen order with duplicates dropped. A null input gives an empty set.
	 */
	private static final Set<String> parseList(String str) {
		Set<String> result = new LinkedHashSet<String>();
		if (str != null) {
			StringTokenizer tok = new StringTokenizer(str, ", ");
			while (tok.hasMoreTokens()) {
				result.add(tok.nextToken().trim());
			}
		}
		return result;
	}
}
