package no.dravivio.mgt.poll;

import java.util.HashMap;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads the poll configuration XML. For each "class" tag the class name
 * is added as key with a map of attribute name to poll interval as value,
 * and the "default" tag adds the default poll interval.
 * 
 *<tag name="pollconfig">
         *	<tag name="class"><attribute name="name" />
         *		<tag name="attribute">
         *			<attribute name="name" />
         *			<attribute name="interval" />
         *		</tag>
         *	</tag>
         *	<tag name="default">
         *		<attribute name="value" />
         *	</tag>
 *</tag>
 *  
 */
public class PollConfigLoader extends XmlConfigLoader {

	static Category cat = Category.getInstance("PollConfigLoader");

	private XmlTagMapper pollConfigMap = new XmlTagMapper();
	private XmlTagMapper classMap = new XmlTagMapper();
	private XmlTagMapper defaultMap = new XmlTagMapper();
	private XmlTagMapper attributeMap = new XmlTagMapper();

	/**
	 * Create a new instance and setup the tag handlers.
	 */
	public PollConfigLoader() {
		// map startelement / endElement on tag paths
		pollConfigMap.addHandlers(new XmlTagHandler[]
		{
			classTag,
		});
		// Both class and default are direct children of pollconfig, while attribute is recognized
		// only inside class.
		pollConfigMap.addHandlers(new XmlTagHandler[]
		{
			defaultTag,
		});
		classMap.addHandlers(new XmlTagHandler[]
		{
			attributeTag,
		});		
		// The tag handlers are field initializers, so they are set before this body runs. Each one
		// takes a mapper declared above it, which is already constructed.
		XmlTagHandler PollconfigTag = new XmlTagHandler("pollconfig", pollConfigMap);
		// setting up the parser
		super.initParser(PollconfigTag);
	}

	/**
	 * The class tag to handle startElement and endElement events.
	 */
	XmlTagHandler classTag = new XmlTagHandler("class", classMap) {
		/**
		 * @see org.xml.sax.ContentHandler#startElement(
		 *      java.lang.String,java.lang.String,java.lang.String,org.xml.sax.Attributes)
		 */
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				// A fresh map for each class tag keeps the attributes of one class out of the
				// next.
				context.set("attributes", new HashMap());
				context.set("classname", atts.getValue("name"));
			} catch (Throwable t) {
				cat.warn("Failed creating pollinterval during parsing of class type", t);
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#endElement(
		 *      java.lang.String,java.lang.String,java.lang.String)
		 */
		public void endElement(XmlContext context) throws SAXException {
			try {
				// The attribute tags have filled the map by now. It goes to addConfig as attribute
				// name to interval string, with no check that the interval is numeric.
				String classname = (String)context.get("classname");
				HashMap attributes = (HashMap)context.get("attributes");
				try {
					addConfig(classname, attributes);
				} catch (Throwable t) {
					cat.warn("Failed adding attributes to poll configuration for" + classname, t);
				}
			} catch (Throwable t) {
				cat.warn("Failed creating pollinterval during parsing of pollconfig tag", t);
			}
		}
	};

	/**
	 * The attribute tag to handle startElement events.
	 */
	XmlTagHandler attributeTag = new XmlTagHandler("attribute", attributeMap) {
		/**
		 * @see org.xml.sax.ContentHandler#startElement(
		 *      java.lang.String,java.lang.String,java.lang.String,org.xml.sax.Attributes)
		 */
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				// The enclosing class tag put this map into the context. A missing name or
				// interval is stored as null, and a repeated name keeps the last interval.
				HashMap map = (HashMap)context.get("attributes");
				String name = atts.getValue("name");
				String interval = atts.getValue("interval");
				map.put(name, interval);
				context.set("attributes", map);
			} catch (Throwable t) {
				cat.warn("Failed creating pollinterval during parsing of attribute type", t);
			}
		}
	};
	/**
	 * The default tag to handle startElement events.
	 * There is no changes done to the context elements.
	 */
	XmlTagHandler defaultTag = new XmlTagHandler("default", defaultMap) {
		/**
		 * @see org.xml.sax.ContentHandler#startElement(
		 *      java.lang.String,java.lang.String,java.lang.String,org.xml.sax.Attributes)
		 */
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String value = atts.getValue("value");
				try {
					// The default interval is stored under the key "default", alongside the class
					// names.
					addConfig("default", value);
				} catch (Throwable t) {
					cat.warn("Failed adding default poll interval to poll configuration", t);
				}
			} catch (Throwable t) {
				cat.warn("Failed creating default poll interval during parsing of default type", t);
			}
		}
	};
}
