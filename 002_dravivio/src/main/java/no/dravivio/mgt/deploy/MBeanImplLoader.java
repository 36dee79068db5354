/*
 * Reads an MBeanImpl XML document and records, for each mbean element, its interface name mapped
 * to its implementation name in the current container.
 */
package no.dravivio.mgt.deploy;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MBeanImplLoader extends XmlConfigLoader {

				static Category cat = Category.getInstance("MBeanLoader");

				private XmlTagMapper implMap = new XmlTagMapper();

				public MBeanImplLoader() {
								implMap.addHandlers( new XmlTagHandler[] { mbeanTag } );
								XmlTagHandler implTag = new XmlTagHandler("MBeanImpl", implMap);
								super.initParser(implTag);
				}

				/**
				 * Missing attributes reach add as null. Any exception is printed and only that
				 * entry is skipped.
				 */
				XmlTagHandler mbeanTag = new XmlTagHandler("mbean"){
								public void startElement(Attributes atts, XmlContext context) throws SAXException {
												try {
																String key = atts.getValue("interface");
																String value = atts.getValue("impl");
																getCurrentContainer().add(key, value);
												} catch (Exception e) {
																e.printStackTrace();
												}
								}
				};

}
