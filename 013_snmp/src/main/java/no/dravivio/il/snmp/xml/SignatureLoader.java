/*
 * Reads a discovery XML file with SAX and fills the current SnmpConfigEntry container with
 * signatures, MIB lists, loader class names, serial identification settings and SNMP options. The
 * root handler for the discovery element owns a map of child handlers, and some children own their
 * own nested maps, so an element is only handled when it appears under the right parent. Start
 * handlers put new collections or attribute values into the shared XmlContext under fixed keys.
 * Child handlers then add to those collections, and end handlers pass the finished values to the
 * container. Every handler logs and swallows its exceptions, so one bad element skips that setting
 * but the load goes on.
 */
package no.dravivio.il.snmp.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.snmp.SnmpConfigEntry;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SignatureLoader extends XmlConfigLoader
{
	private static Category cat = Category.getInstance("SignatureLoader");
	
	/**
	 * The tag mappers are declared above the handler fields because each handler's initializer
	 * reads its mapper field; fields are initialized in textual order, so a mapper declared later
	 * would still be null when the handler is built.
	 */
	private XmlTagMapper discoveryMap = new XmlTagMapper();
	private XmlTagMapper signatureMap = new XmlTagMapper();
	private XmlTagMapper mibsMap = new XmlTagMapper();
	private XmlTagMapper serialMap = new XmlTagMapper();
	private XmlTagMapper snmpMap = new XmlTagMapper();


	/**
	 * Field initializers run before this body, so every handler already exists when it is
	 * registered here; initParser is called last, after all mappers are filled.
	 */
	public SignatureLoader()
	{
		super();
		discoveryMap.addHandlers(new XmlTagHandler[]{signatureTag,mibsTag,asloaderTag, trapMapperTag, trapSyncTag, eqloaderTag, discoveryClassTag, eqRootTag, loaderTag, serialTag, snmpTag, holdofftimeTag});
		// Under signature, a var element holds an oid and value pair; the same tag name under
		// serial goes to serialParamTag instead, because each parent has its own mapper.
		signatureMap.addHandler(varTag);
		serialMap.addHandler(serialParamTag);
		mibsMap.addHandlers(new XmlTagHandler[]{mibTag});
		snmpMap.addHandler(getBulkTag);
		snmpMap.addHandler(authTag);
		super.initParser(discoveryTag);
	}

	/**
	 * Each signature element starts a fresh map in the context, so the var pairs of two signatures
	 * never mix. On the end tag, the whole map is handed to the container as one signature.
	 */
	XmlTagHandler signatureTag = new XmlTagHandler("signature", signatureMap)
	{
		public void startElement(Attributes atts, XmlContext context) {
			try {
				context.set("signature", new HashMap<String,String>());
			} catch (Exception e) {
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context) {
			try {
				Map<String,String> signature = (Map)context.get("signature");
				SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();
				cont.addSignature(signature);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * Creates the loaders list at the start of the root element; loader elements append to it, and
	 * the end tag stores it as the "loaders" config.
	 */
	XmlTagHandler discoveryTag = new XmlTagHandler("discovery", discoveryMap)
	{
		public void startElement(Attributes atts, XmlContext context) {
			try {
				context.set("loaders", new ArrayList());
			} catch (Exception e) {
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context) {
			try {
				addConfig("loaders", context.getCollection("loaders"));
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	XmlTagHandler varTag = new XmlTagHandler("var")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				// SAX getValue returns null for a missing attribute, so a var without oid or value
				// puts a null key or value into the HashMap. A repeated oid overwrites the earlier
				// value.
				String oid = atts.getValue("oid");
				String val = atts.getValue("value");
				Map<String,String> signature = (Map)context.get("signature");
				signature.put(oid, val);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * The adapter attribute and a new mibs list are both kept in the context until the end tag.
	 * For example, mibs adapter="a" with two mib children ends in setMibs("a", [name1, name2]).
	 */
	XmlTagHandler mibsTag = new XmlTagHandler("mibs", mibsMap)
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String adapter = atts.getValue("adapter");
				context.set("adapter", adapter);
				context.set("mibs", new ArrayList());
			} catch (Exception e) {
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				String adapter = context.getString("adapter");
				Collection mibs = (Collection)context.get("mibs");
				((SnmpConfigEntry)getCurrentContainer()).setMibs(adapter,mibs);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	XmlTagHandler mibTag = new XmlTagHandler("mib")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				context.getCollection("mibs").add(atts.getValue("name"));
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * The equipmentloader, discoveryclass, alarmstatusloader, trapmapper and trapsyncer handlers
	 * each pass their class attribute straight to a setter on the current container. A repeated
	 * element calls the setter again with the later value.
	 */
	XmlTagHandler eqloaderTag = new XmlTagHandler("equipmentloader")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String eqLoaderClass = atts.getValue("class");
				((SnmpConfigEntry)getCurrentContainer()).setEqLoaderClass(eqLoaderClass);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	XmlTagHandler discoveryClassTag = new XmlTagHandler("discoveryclass")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String dicoveryClass = atts.getValue("class");
				((SnmpConfigEntry)getCurrentContainer()).setDiscoveryClass(dicoveryClass);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};




	XmlTagHandler asloaderTag = new XmlTagHandler("alarmstatusloader")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String alarmLoaderClass = atts.getValue("class");
				((SnmpConfigEntry)getCurrentContainer()).setAlarmStatusLoaderClass(alarmLoaderClass);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	XmlTagHandler trapMapperTag = new XmlTagHandler("trapmapper")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String trapMapperClass = atts.getValue("class");
				((SnmpConfigEntry)getCurrentContainer()).setTrapMapperClass(trapMapperClass);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};


	XmlTagHandler trapSyncTag = new XmlTagHandler("trapsyncer")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String trapSyncerClass = atts.getValue("class");
				((SnmpConfigEntry)getCurrentContainer()).setTrapSyncerClass(trapSyncerClass);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * Appends to the list that discoveryTag created under "loaders", so a loader is only collected
	 * inside a discovery element.
	 */
	XmlTagHandler loaderTag = new XmlTagHandler("loader")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String classname = atts.getValue("class");
				context.getCollection("loaders").add(classname);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * Passes both the class and the oid attribute of a single element to the container.
	 */
	XmlTagHandler eqRootTag = new XmlTagHandler("eqroot")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String eqRootClass = atts.getValue("class");
				String eqRootOid = atts.getValue("oid");
				((SnmpConfigEntry)getCurrentContainer()).setEqRootClass(eqRootClass);
				((SnmpConfigEntry)getCurrentContainer()).setEqRootOid(eqRootOid);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * The class name and a new Properties object wait in the context until the end tag. Nested var
	 * elements fill the Properties by name and value, and then both are passed together to
	 * setIdentificationFunction.
	 */
	XmlTagHandler serialTag = new XmlTagHandler("serial", serialMap)
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String classname = atts.getValue("class");
				context.set("serialClassname", classname);
				Properties props = new Properties();
				context.set("props",props);
			} catch (Exception e) {
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				Properties props = (Properties)context.get("props");
				String classname = context.getString("serialClassname");
				SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();
				cont.setIdentificationFunction(classname,props);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	XmlTagHandler serialParamTag = new XmlTagHandler("var")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String name = atts.getValue("name");
				String val = atts.getValue("value");
				Properties props = (Properties)context.get("props");
				// Properties.setProperty is backed by a Hashtable, so a var element missing its
				// name or value throws NullPointerException here. The catch below logs it and
				// drops only that pair.
				props.setProperty(name,val);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * The snmp attributes are read in startElement but written to the container only in
	 * endElement. This lets the nested getbulk and snmpauth elements be handled in between, and
	 * they write to the container directly.
	 */
	XmlTagHandler snmpTag = new XmlTagHandler("snmp", snmpMap)
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String version = atts.getValue("version");
				context.set("SNMP", version);
				Properties props = new Properties();
				context.set("props",props);
				String retries = atts.getValue("retries");
				context.set("Retries", retries);
				String timeout = atts.getValue("timeout");
				context.set("Timeout", timeout);
				String pingRetries = atts.getValue("pingretries");
				context.set("PingRetries", pingRetries);
				String pingTimeout = atts.getValue("pingtimeout");
				context.set("PingTimeout", pingTimeout);
				String pingInterval = atts.getValue("pinginterval");
				context.set("PingInterval", pingInterval);
			} catch (Exception e) {
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context) throws SAXException {
			try {
				SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();

				String version = (String)context.get("SNMP");
				// SNMP version 3 is recorded only as a marker entry whose key and value are both
				// "SNMPV3". Other versions, or a missing attribute, add nothing.
				if (version != null && version.equals("3")) {
					cont.add("SNMPV3", "SNMPV3");
				}

                String retries = (String)context.get("Retries");
                String pingretries = (String)context.get("PingRetries");
                String timeout = (String)context.get("Timeout");
                String pingtimeout = (String)context.get("PingTimeout");
                String pinginterval = (String)context.get("PingInterval");

                // These five entries are added even when the attribute was absent, in which case
                // the value passed is null.
                cont.add("Retries", retries);
                cont.add("PingRetries", pingretries);
                cont.add("Timeout", timeout);
                cont.add("PingTimeout", pingtimeout);
                cont.add("PingInterval", pinginterval);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

	/**
	 * The rownum attribute is stored as the raw string under "GETBULK"; it is not parsed or
	 * checked here.
	 */
	XmlTagHandler getBulkTag = new XmlTagHandler("getbulk")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String numRows = atts.getValue("rownum");
				SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();
				cont.add("GETBULK", numRows);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};

    /**
     * Registered under discovery rather than snmp, so holdofftime is recognized only as a direct
     * child of the root element.
     */
    XmlTagHandler holdofftimeTag = new XmlTagHandler("holdofftime")
    {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            try {
                String value = atts.getValue("value");
                SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();
                cont.add("HoldOffTime", value);
            } catch (Exception e) {
                cat.error("",e);
            }
        }
    };

	/**
	 * Stores the protocol attribute under "AUTH" as soon as the element starts, before the parent
	 * snmp element's end handler adds its own entries.
	 */
	XmlTagHandler authTag = new XmlTagHandler("snmpauth")
	{
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			try {
				String protocol = atts.getValue("protocol");
				SnmpConfigEntry cont = (SnmpConfigEntry)getCurrentContainer();
				cont.add("AUTH", protocol);
			} catch (Exception e) {
				cat.error("",e);
			}
		}
	};
}
