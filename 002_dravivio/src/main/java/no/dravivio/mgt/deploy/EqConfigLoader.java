/*
 * Parses an EquipmentLoader XML document with SAX-style tag handlers into the current
 * EqConfigContainer. The constructor wires the handlers into a tree of XmlTagMapper objects, so
 * each tag is recognised only under its allowed parent, then passes the root handler to
 * initParser. Enclosing elements pass data down through XmlContext. The start of moid,
 * relationLoader, instanceLoader and relation stores values, nested tags add to them, and
 * endElement or the child tags write finished definitions into the container. Most handlers catch
 * and print their exceptions, so one bad element is skipped without stopping the parse.
 */
package no.dravivio.mgt.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.AttributeList;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EqConfigLoader extends XmlConfigLoader {

	static Category cat = Category.getInstance("mgt.deploy.EqConfigLoader");

	/**
	 * One mapper per parent tag, each listing the child tags it accepts; the constructor fills
	 * them.
	 */
	private XmlTagMapper eqloaderMap = new XmlTagMapper();
	private XmlTagMapper moidsMap = new XmlTagMapper();
	private XmlTagMapper relationMap = new XmlTagMapper();
	private XmlTagMapper moidMap = new XmlTagMapper();
	private XmlTagMapper modelMap = new XmlTagMapper();
	private XmlTagMapper childrenMap = new XmlTagMapper();
	private XmlTagMapper synchLoadersMap = new XmlTagMapper();
	private XmlTagMapper relationLoaderMap = new XmlTagMapper();
	private XmlTagMapper instanceLoaderMap = new XmlTagMapper();
	private XmlTagMapper attributesMap = new XmlTagMapper(); 

	public EqConfigLoader() {
		XmlTagHandler eqloaderTag = new XmlTagHandler("EquipmentLoader", eqloaderMap);
		XmlTagHandler moidsTag = new XmlTagHandler("moids", moidsMap);
		XmlTagHandler modelTag = new XmlTagHandler("model", modelMap);
		XmlTagHandler childrenTag = new XmlTagHandler("children", childrenMap);
		XmlTagHandler attributesTag = new XmlTagHandler("attributes", attributesMap); 

		// The handler fields below are instance initializers, which run before this constructor
		// body, so they are already non-null here despite being declared later.
		eqloaderMap.addHandlers(new XmlTagHandler[] { moidsTag, modelTag, synchLoaderTag, loaderTag });
		moidsMap.addHandlers(new XmlTagHandler[] { rootTag, moidTag });
		synchLoadersMap.addHandlers(new XmlTagHandler[] {relationLoaderTag, instanceLoaderTag});
		moidMap.addHandlers(new XmlTagHandler[] { paramTag });
		modelMap.addHandlers(new XmlTagHandler[] { relationTag });
		// This registers a bare base-class handler, not attributeTag. The collecting code in
		// attributeTag is reached only through the attributes wrapper added next.
		instanceLoaderMap.addHandler(new XmlTagHandler("attribute"));
		// The one attributesTag is shared with relationLoaderMap. Its attributeTag child fills
		// whatever "attributes" list the enclosing loader's startElement placed in the context.
		instanceLoaderMap.addHandlers(new XmlTagHandler[] { attributesTag });
		relationLoaderMap.addHandlers(new XmlTagHandler[] { attributesTag });
		attributesMap.addHandlers(new XmlTagHandler[] { attributeTag });
		
		relationMap.addHandlers(new XmlTagHandler[] { parentTag, childrenTag });
		childrenMap.addHandlers( new XmlTagHandler[] { childTag });
		initParser(eqloaderTag);
	}



	/**
	 * A later root element overwrites the oid set by an earlier one.
	 */
	XmlTagHandler rootTag = new XmlTagHandler("root") {
		@Override
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String rootOid = atts.getValue("id");
				EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
				cont.setRootOid(rootOid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Resetting "params" to null at each start keeps parameters from a previous moid out of this
	 * one. endElement then hands the collected oid, class, params and features to addMoid.
	 * Features stay null when the attribute is absent.
	 */
	XmlTagHandler moidTag = new XmlTagHandler("moid", moidMap) {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String features = atts.getValue("features");
				Collection featureList = null;
				if (features != null) {
					featureList = FeatureList.parseNameList(features);
				}
				context.set("features", featureList);
				context.set("oid", atts.getValue("oid"));
				context.set("class", atts.getValue("class"));
				context.set("params", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void endElement(XmlContext context) throws SAXException {
			try {
				String oid = context.getString("oid");
				String classname = context.getString("class");
				Collection features = (Collection) context.get("features");
				List params = (List) context.get("params");
				EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
				cont.addMoid(oid, classname, params, features);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The list is created on the first param of a moid, so params keep document order and stay
	 * null when a moid has none.
	 */
	XmlTagHandler paramTag = new XmlTagHandler("param") {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String type = atts.getValue("type");
				String value = atts.getValue("value");
				List params = (List) context.get("params");
				if (params == null) {
					params = new ArrayList();
					context.set("params", params);
				}
				params.add(new EqConfigContainer.Param(type, value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only strategy "deprecated_custom" registers the class; any other strategy, or none, just
	 * logs a warning.
	 */
	XmlTagHandler loaderTag = new XmlTagHandler("loader") {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String mainClass = atts.getValue("class");
				String strategy = atts.getValue("strategy");
				if ("deprecated_custom".equals(strategy)) {
					EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
					cont.addOldSynchLoader(mainClass);
				} else {
					log.warn("Dead loader configuration. Should be replaced by instance loader ["+mainClass+"]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * rootclass is optional; an absent attribute leaves any root class already set untouched.
	 */
	XmlTagHandler synchLoaderTag = new XmlTagHandler("synchLoaders", synchLoadersMap){
		public void startElement(Attributes atts, XmlContext context) {
			String rootclass = atts.getValue("rootclass");
			if (rootclass != null) {
				EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
				cont.setRootClass(rootclass);
			}
		}
	};
	
	/**
	 * The start stores the raw attributes and a fresh AttributeList for nested attribute tags; the
	 * definition is built at endElement.
	 */
	XmlTagHandler relationLoaderTag = new XmlTagHandler("relationLoader", relationLoaderMap) {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				context.set("relationType", atts.getValue("relationType"));
				context.set("fromClass", atts.getValue("fromClass"));
				context.set("fromRole", atts.getValue("fromRole"));
				context.set("toRole", atts.getValue("toRole"));
				context.set("toClass", atts.getValue("toClass"));
				context.set("loaderclass", atts.getValue("loaderclass"));
				
				AttributeList attributes = new AttributeList();
				context.set("attributes", attributes); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void endElement(XmlContext context) throws SAXException {
			try {
				AttributeList attributes = (AttributeList)context.get("attributes");
				String relationType = context.getString("relationType");
				String fromRole = context.getString("fromRole");
				String toRole = context.getString("toRole");
				String fromClass = context.getString("fromClass");
				String toClass = context.getString("toClass");
				String loaderclass = context.getString("loaderclass");
				
				// defaults for attributes left out of the relationLoader tag
				if (relationType == null) relationType = "AXXRelation";
				if (fromRole == null ) fromRole = "parent";
				if (toRole == null ) toRole = "child";
				RelationDef relationDef = new RelationDef(relationType, fromClass, fromRole, toRole, toClass, loaderclass,  attributes);
				
				// Only the first missing required attribute is reported, and the definition is
				// then dropped. For example, with both toClass and loaderclass absent, only the
				// toClass error is logged. Duplicate ids are not checked here and simply replace
				// the earlier loader.
				if (fromClass == null) cat.error("Attribute fromClass is missing in .loader.xml file near : \n"+relationDef.getXMLRepresentation());
				else if (toClass == null) cat.error("Attribute toClass is missing in .loader.xml file near : \n"+relationDef.getXMLRepresentation());
				else if (loaderclass == null) cat.error("Attribute loaderclass is missing in .loader.xml file near : \n"+relationDef.getXMLRepresentation());
				else {
					EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
					cont.addRelationLoader(relationDef);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	XmlTagHandler instanceLoaderTag = new XmlTagHandler("instanceLoader", instanceLoaderMap) {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				
				context.set("beanclass", atts.getValue("beanclass"));
				context.set("loaderclass", atts.getValue("loaderclass"));
				context.set("autoinit", atts.getValue("autoinit"));
				AttributeList attributes = new AttributeList();
				context.set("attributes", attributes); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void endElement(XmlContext context) throws SAXException {
			try {
				AttributeList attributes = (AttributeList)context.get("attributes");
				String beanclass = context.getString("beanclass");
				String loaderclass = context.getString("loaderclass");
				String autoinit = context.getString("autoinit");
				EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
				InstanceDef instanceDef = new InstanceDef(beanclass, loaderclass, attributes);
				// Only the exact string "true" turns on autoinit; any other value, or none, leaves
				// the InstanceDef default.
				if ("true".equals(autoinit)) instanceDef.setAutoInit(true);
				// The duplicate check goes through instanceLoaderExsists, which may merge loaders
				// from included containers first. A class name already declared there can
				// therefore also be rejected.
				if (beanclass == null) cat.error("Attribute 'beanclass' is missing in .loader.xml file near : \n"+instanceDef.getXMLRepresentation());
				else if (loaderclass == null) cat.error("Attribute 'loaderclass' is missing in .loader.xml file near : \n"+instanceDef.getXMLRepresentation());
				else if (cont.instanceLoaderExsists(instanceDef)) cat.error("Duplicate instanceLoaders not allowed in .loader.xml file near : \n"+instanceDef.getXMLRepresentation());
				else {
					cont.addInstanceLoader(instanceDef);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Needs the list set up by an enclosing loader start. Without one, the add throws a
	 * NullPointerException, which is caught and printed.
	 */
	XmlTagHandler attributeTag = new XmlTagHandler("attribute"){
		@Override
		public void startElement(Attributes atts, XmlContext context) {
			try {
				AttributeList attributeList = (AttributeList)context.get("attributes"); 
				attributeList.add(atts.getValue("name"), atts.getValue("value"));
				context.set("attributes", attributeList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The type is kept in the context for the child tags that follow.
	 */
	XmlTagHandler relationTag = new XmlTagHandler("relation", relationMap) {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String reltype = atts.getValue("type");
				context.set("reltype", reltype);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	XmlTagHandler parentTag = new XmlTagHandler("parent") {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String oid = atts.getValue("oid");
				context.set("parent", oid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each child becomes one relation, using the type and parent oid already in the context, so
	 * parent must come before children. For example, type T with parent A and children B and C
	 * yields (T,A,B) and (T,A,C).
	 */
	XmlTagHandler childTag = new XmlTagHandler("child") {
		public void startElement(Attributes atts, XmlContext context) {
			try {
				String childOid = atts.getValue("oid");
				String parentOid = context.getString("parent");
				String reltype = context.getString("reltype");
				EqConfigContainer cont = (EqConfigContainer) getCurrentContainer();
				cont.addRelation(reltype, parentOid, childOid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
