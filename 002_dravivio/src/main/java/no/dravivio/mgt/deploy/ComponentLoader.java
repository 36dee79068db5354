/*
 * Fills the current config container, treated as a Component, from a component XML document. The
 * root element sets name, type and description, and nested elements become properties keyed by
 * dotted paths. The names of open property-set and property-list elements are kept on a stack, and
 * its joined form is cached until the next push or pop. A property-list gathers its property
 * values into a list held under the context key "list", and at its end stores that list under its
 * dotted path.
 */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import no.dravivio.common.Logger;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Configuration loader for XML component files.
 *
 * <pre>
 * &lt;component name="ExampleClient" type="DiskMBean"&gt;
 *   &lt;property-set name="ManagementInfo"&gt;
 *     &lt;property-set name="Persistent"&gt;
 *       &lt;property-set name="Init"&gt;
 *         &lt;property name="ConfigFileName" value="clientconnectorconfig.xml"/&gt;
 *         &lt;property name="LogDir" value="/example/client"/&gt;
 *       &lt;/property-set&gt;
 *     &lt;/property-set&gt;
 *     &lt;property-set name="Initialization"&gt;
 *       &lt;property name="RegisterIn" value="navigator"/&gt;
 *       &lt;property-list name="register-in"&gt;
 *         &lt;property value="log"/&gt;
 *       &lt;/property-list&gt;
 *     &lt;/property-set&gt;
 *   &lt;/property-set&gt;
 * &lt;/component&gt;
 * </pre>
 */
public class ComponentLoader extends XmlConfigLoader {

	private static Logger logger = Logger.getLogger();

	private XmlTagMapper topMap = new XmlTagMapper();
	private XmlTagMapper propertySetMap = new XmlTagMapper();
	private XmlTagMapper propertyListMap = new XmlTagMapper();
	/**
	 * Holds the names of open property-set and property-list elements, outermost at the bottom.
	 * resolvedPath caches their dotted join and is reset to null on every push and pop.
	 */
	private Stack path = new Stack();
	private String resolvedPath = null;

	/**
	 * The root component accepts property-set, property-list and property. A property-set accepts
	 * nested sets and properties, and a property-list accepts only properties.
	 */
	public ComponentLoader() {
		topMap.addHandler(propertySetTag);
		topMap.addHandler(propertyListTag);
		topMap.addHandler(propertyTag);
		propertySetMap.addHandler(propertySetTag);
		propertySetMap.addHandler(propertyTag);
		propertyListMap.addHandler(propertyTag);

		super.initParser(topTag);
	}

	XmlTagHandler topTag = new XmlTagHandler(
			"component", topMap) {

		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				Component c = (Component) getCurrentContainer();

				String name = atts
						.getValue("name");
				String description = atts
						.getValue("description");
				String type = atts.getValue("type");

				// Name and type are set even when their attributes are absent, in which case they
				// are set to null. Description is set only when present.
				c.setName(name);
				c.setType(type);
				if (description != null)
					c.setDescription(atts.getValue("description"));
			} catch (Exception e) {
				logger.error("startElement error", e);
			}
		}

	};

	XmlTagHandler propertySetTag = new XmlTagHandler(
			"property-set", propertySetMap) {

		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			String name = atts
					.getValue("name");

			path.push(name);
			resolvedPath = null;
		}

		public void endElement(XmlContext context) {
			path.pop();
			resolvedPath = null;
		}
	};

	XmlTagHandler propertyListTag = new XmlTagHandler(
			"property-list", propertyListMap) {

		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			String name = atts
					.getValue("name");
			List list = new ArrayList();

			path.push(name);
			resolvedPath = null;
			// set, not push, is used: there is a single list slot, and propertyTag checks it to
			// decide whether a property is a list item.
			context.set("list", list);
		}

		public void endElement(XmlContext context) {
			List list = (List) context.get("list");
			context.set("list", null);

			// The path still includes this list's own name, so the key ends with it. For example,
			// a list named register-in at the top level is stored as "register-in".
			String name = resolvePath();
			Component component = (Component) getCurrentContainer();
			component.setPropertyList(name, list);

			path.pop();
			resolvedPath = null;
		}
	};

	XmlTagHandler propertyTag = new XmlTagHandler(
			"property") {

		public void startElement(Attributes atts, XmlContext context)
				throws SAXException {
			try {
				String value = atts
						.getValue("value");
				List list = (List) context.get("list");

				// Inside a list only the value is kept and any name attribute is ignored.
				// Otherwise the key is the dotted path plus the name. For example, open sets
				// ManagementInfo, Persistent and Init with name LogDir give
				// ManagementInfo.Persistent.Init.LogDir. With no open set, the name is used as is.
				if (list != null) {
					list.add(value);
				} else {
					String name = atts
							.getValue("name");
					if (!path.isEmpty()) {
						name = resolvePath() + "." + name;
					}
					Component component = (Component) getCurrentContainer();

					component.setProperty(name, value);
				}
			} catch (Exception e) {
				logger.error("propertyTag error", e);
			}
		}
	};

	/**
	 * Joins the stack from bottom to top with dots, since Stack iterates in insertion order, and
	 * an empty stack gives an empty string. The join is rebuilt only after a push or pop has
	 * cleared the cache.
	 */
	protected String resolvePath() {
		String rc = null;

		if (null == resolvedPath) {
			StringBuffer buf = new StringBuffer();
			Iterator it = path.iterator();
			while (it.hasNext()) {
				buf.append(it.next().toString());
				if (it.hasNext()) {
					buf.append('.');
				}
			}

			resolvedPath = buf.toString();
		}

		rc = resolvedPath;
		return rc;
	}
}
