/*
 * Converts management bean state and relations to and from XML. mbeanMapToDOM writes each MOID key
 * as an mbean element with one attribute element per non-null value, and relationCollectionToDOM
 * writes each Relation with its role children. XmlMBeanParser reads the mbean form back through
 * tag handlers chained by XmlTagMapper instances. The handlers pass intermediate values to each
 * other under named keys in a shared XmlContext. Per-class ValueFactory objects, looked up by the
 * class name written in the XML, turn attribute text back into objects. RoleTag, RelationTag and
 * RelationsTopTag do the same for the relation form, collecting roles and building a Relation when
 * each relation element ends.
 */
package no.dravivio.il.db;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import no.dravivio.common.StringUtil;
import no.dravivio.common.val.Status;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.Role;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public final class XmlHelper {
	/**
	 * Separator that MOIDListValueFactory uses to split a list of MOID strings.
	 */
	public static final String LIST_TOKEN = ";";
	static Category cat=Category.getInstance("il.db.XmlHelper");

	/**
	 * With a null extDoc a new document gets a fresh XmlMBeans root; otherwise the first existing
	 * XmlMBeans element is reused and filled. Entries whose value is not a Map still produce an
	 * empty mbean element. Null attribute values are skipped, so after a parse those names are
	 * absent rather than mapped to null.
	 */
	public static Element mbeanMapToDOM(Map db,Document extDoc) throws TransformerException, ParserConfigurationException{
		Document document = null;
		Element root=null;

		if(extDoc==null){

			javax.xml.parsers.DocumentBuilderFactory factory=javax.xml.parsers.DocumentBuilderFactory.newInstance();
			javax.xml.parsers.DocumentBuilder builder=factory.newDocumentBuilder();
			document=builder.newDocument();
			root=document.createElement("XmlMBeans");
			document.appendChild(root);
		}else{
			document=extDoc;
			NodeList objectNodeList=document.getElementsByTagName("XmlMBeans");
			root=(Element) objectNodeList.item(0);
		}
		
		Map.Entry entry;
		Iterator iter=db.entrySet().iterator();
		while(iter.hasNext()){
			entry=(Map.Entry)iter.next();
			MOID moid=(MOID)entry.getKey();
			Element mbean=document.createElement("mbean");
			root.appendChild(mbean);
			mbean.setAttribute("moid",moid.toString());

			Object entryValue=entry.getValue();

			if(entryValue instanceof Map){
				Map attMap=(Map)entryValue;
				Map.Entry attElement;

				Iterator attNames=attMap.entrySet().iterator();
				while(attNames.hasNext()){
					attElement=(Map.Entry)attNames.next();
					String attName=(String)attElement.getKey();
					Object attValue=attElement.getValue();
					if(attValue!=null){
						Element attribute=document.createElement("attribute");
						mbean.appendChild(attribute);
						Class clazz=attValue.getClass();
						attribute.setAttribute("name",attName);
						// The class name lets the parser choose a ValueFactory, or for arrays the
						// component type.
						attribute.setAttribute("class",clazz.getName());

						if(clazz.isArray()){
							Element elt;
							// Each array slot becomes one element child in order; a null slot gets
							// an element with no value attribute, so positions are kept.
							for(int i=0;i<Array.getLength(attValue);i++){
								Object object=Array.get(attValue,i);
								elt=document.createElement("element");
								if(object!=null){
									elt.setAttribute("value",object.toString());
								}
								attribute.appendChild(elt);
							}
						}else if(attValue instanceof Date){
							// DateValueFactory parses this exact pattern, so the two must stay
							// identical for dates to read back.
							attribute.setAttribute("value",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS (z)").format((Date)attValue));
						}else{
							// Plain values round-trip only when the registered factory accepts
							// their toString text, e.g. Integer 42 is written as "42" and rebuilt
							// with new Integer("42").
							attribute.setAttribute("value",attValue.toString());
						}
					}
				}
			}
		}

		return root;
	}

	/**
	 * Any exception is logged and the root reached so far is returned, which may be null or a
	 * partly filled tree.
	 */
	public static Element relationCollectionToDOM(Collection rels,Document extDoc){
		Element root=null;
		Document document=null;
		try{

			if(extDoc==null){
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();

				DocumentBuilder builder=factory.newDocumentBuilder();
				document=builder.newDocument();
				root=document.createElement("XmlRelations");
				document.appendChild(root);
			}else{
				document=extDoc;
				NodeList objectNodeList=document.getElementsByTagName("XmlRelations");
				root=(Element) objectNodeList.item(0);
			}
			Element relElement;
			Element roleElt;
			String id, type;
			Role role,roles[];
			Iterator iter=rels.iterator();
			while(iter.hasNext()){
				Relation rel=(Relation)iter.next();
				relElement=document.createElement("relation");
				root.appendChild(relElement);
				id=rel.getId();
				type=rel.getRelationTypeName();
				relElement.setAttribute("id",id);
				relElement.setAttribute("type",type);
				roles=rel.getRole();
				for(int i=0;i<roles.length;i++){
					role=roles[i];
					roleElt=document.createElement("role");
					relElement.appendChild(roleElt);
					roleElt.setAttribute("name",role.getName());
					roleElt.setAttribute("moid",role.getRoleValue().toString());
				}
			}

		}catch(Exception e){
			cat.error("Error when generating DOM from relation collection.",e);
		}
		
		return root;
	}

	/**
	 * Appends a Role built from the name and moid attributes to the context's "roles" collection,
	 * which RelationsTopTag creates and RelationTag clears.
	 */
	public static class RoleTag extends XmlTagHandler{
		public RoleTag(){
			super("role");
		}

		public void startElement(Attributes atts,XmlContext context){
			try{
				String rolename=atts.getValue("name");
				String moidstr=atts.getValue("moid");
				MOID moid=MOID.createMOID(moidstr);
				Role role=new Role(rolename,moid);
				context.getCollection("roles").add(role);
			}catch(Exception e){
				cat.error("",e);
			}
		}
	}

	public static class RelationsTopTag extends XmlTagHandler{

		public RelationsTopTag(XmlTagMapper map){
			super("XmlRelations",map);
		}

		/**
		 * Fresh lists per top element; finished Relation objects accumulate in "relations" for the
		 * caller to read.
		 */
		public void startElement(Attributes atts,XmlContext context){
			try{
				context.set("relations",new ArrayList());
				context.set("roles",new ArrayList());
			}catch(Exception e){
				cat.error("",e);
			}
		}
	}

	public static class RelationTag extends XmlTagHandler{

		public RelationTag(XmlTagMapper map){
			super("relation",map);
		}

		public void startElement(Attributes atts,XmlContext context){
			try{
				// Clearing first keeps roles of the previous relation out of this one.
				context.getCollection("roles").clear();
				String id=atts.getValue("id");
				String type=atts.getValue("type");
				context.set("id",id);
				context.set("type",type);

			}catch(Exception e){
				cat.error("",e);
			}
		}

		public void endElement(XmlContext context){
			try{
				String relId=context.getString("id");
				String relType=context.getString("type");
				Collection rolesC=context.getCollection("roles");
				// The roles are copied into a new array, so the clear at the next relation does
				// not alter this Relation's array.
				Role roles[]=(Role[])rolesC.toArray(new Role[rolesC.size()]);

				Relation rel=new Relation(relId,relType,roles);
				context.getCollection("relations").add(rel);
			}catch(Exception e){
				cat.error("",e);
			}
		}
	}

	/**
	 * valFactories is static and shared by every parser instance, so addValueFactory affects all
	 * of them.
	 */
	public static class XmlMBeanParser{
		public static Map valFactories=new HashMap();

		public XmlMBeanParser(){
			initHandlers();
		}

		/**
		 * Nesting is XmlMBeans, then mbean, then attribute, then element; each handler's own
		 * mapper holds its child. Field initializers run before the constructor body, so the
		 * handler fields are already set here even though they are declared further down.
		 */
		private void initHandlers(){
			beanTopMap.addHandler(beansTag);
			beansMap.addHandler(beanTag);
			beanMap.addHandler(attTag);
			attMap.addHandler(eltTag);
		}

		/**
		 * A new DefaultXmlParser per call; the result is the "beans" map from MOID to attribute
		 * map.
		 */
		public Map parse(InputStream is) throws Exception{
			DefaultXmlParser parser=new DefaultXmlParser();
			parser.initParser(beanTopMap);
			parser.parseDocument(is);
			Map result=(Map)parser.getData("beans");
			return result;
		}

		public Map parse(String xml) throws Exception{
			DefaultXmlParser parser=new DefaultXmlParser();
			parser.initParser(beanTopMap);
			StringReader reader=new StringReader(xml);
			parser.parseDocument(reader);
			Map result=(Map)parser.getData("beans");
			return result;
		}

		private XmlTagMapper beanTopMap=new XmlTagMapper();
		private XmlTagMapper beansMap=new XmlTagMapper();
		private XmlTagMapper beanMap=new XmlTagMapper();
		private XmlTagMapper attMap=new XmlTagMapper();

		/**
		 * Creates the result map and the shared "elts" list that attTag clears and eltTag fills.
		 */
		XmlTagHandler beansTag=new XmlTagHandler("XmlMBeans",beansMap){
			public void startElement(Attributes atts,XmlContext context){
				try{
					Map beans=new HashMap();
					context.set("beans",beans);
					context.set("elts",new ArrayList());
				}catch(Exception e){
					cat.error("",e);
				}
			}

		};
		XmlTagHandler beanTag=new XmlTagHandler("mbean",beanMap){
			public void startElement(Attributes atts,XmlContext context){
				try{
					String moidstr=atts.getValue("moid");
					MOID moid=MOID.createMOID(moidstr);
					Map currentBean=null;
					// Table beans get MemoryDbAdapter.TableMap instead of a HashMap, chosen by the
					// class name inside the MOID.
					if(moid.getClassname().equals(AxxMBTable.class.getName())){
						currentBean=new MemoryDbAdapter.TableMap();
					}else{
						currentBean=new HashMap();
					}
					Map beans=(Map)context.get("beans");
					beans.put(moid,currentBean);
					// attTag.endElement stores values into whichever bean this key points at.
					context.set("currentBean",currentBean);
				}catch(Exception e){
					cat.error("",e);
				}
			}
		};

		XmlTagHandler attTag=new XmlTagHandler("attribute",attMap){
			public void startElement(Attributes atts,XmlContext context){
				try{
					String clname=atts.getValue("class");
					String strval=atts.getValue("value");
					Class clazz=Class.forName(clname);
					// For arrays, the component class is stored so endElement builds an array
					if(clazz.isArray()){
						// E.g. the name "[Ljava.lang.Integer;" yields component java.lang.Integer,
						// so the factory lookup below uses "java.lang.Integer".
						clazz=clazz.getComponentType();
						clname=clazz.getName();
						context.set("class",clazz);
					}else{
						context.set("class",null);
					}

					ValueFactory factory=(ValueFactory)valFactories.get(clname);

					if(factory==null){
						// Parsing continues without a factory: a plain attribute is then stored as
						// null, and an array attribute becomes empty because eltTag adds nothing.
						cat.warn("Can not convert "+strval+" of class "+clname);
					}

					context.set("valfactory",factory);

					context.set("name",atts.getValue("name"));
					context.set("value",atts.getValue("value"));
					context.getCollection("elts").clear();

				}catch(Exception e){
					cat.error("",e);
				}
			}

			public void endElement(XmlContext context){
				try{
					Map currentBean=(Map)context.get("currentBean");
					String name=context.getString("name");
					Class clazz=(Class)context.get("class");
					String strval=context.getString("value");
					Object val=null;
					// "class" is non-null only for arrays; Array.newInstance makes a typed array,
					// e.g. Integer[3] for three collected elements, which toArray fills.
					if(clazz!=null){
						Collection elts=context.getCollection("elts");
						Object[] array=(Object[])Array.newInstance(clazz,elts.size());
						val=elts.toArray(array);
					}else{
						ValueFactory factory=(ValueFactory)context.get("valfactory");
						if(factory!=null){
							val=factory.createValue(strval);
						}
					}
					currentBean.put(name,val);
				}catch(Exception e){
					cat.error("",e);
				}
			}
		};

		XmlTagHandler eltTag=new XmlTagHandler("element"){
			public void startElement(Attributes atts,XmlContext context){
				try{
					// Each element's text is converted with the factory chosen by its enclosing
					// attribute.
					ValueFactory factory=(ValueFactory)context.get("valfactory");
					String strval=atts.getValue("value");
					if(factory!=null){
						Object val=factory.createValue(strval);
						context.getCollection("elts").add(val);
					}
				}catch(Exception e){
					cat.error("",e);
				}
			}
		};

		/**
		 * Turns attribute text into a value; implementations are registered by fully qualified
		 * class name.
		 */
		public interface ValueFactory{
			Object createValue(String strval);
		}

		static{
			// Built-in factories, keyed to match the class attribute written by mbeanMapToDOM.
			valFactories.put(String.class.getName(),new DefaultValueFactory(String.class));
			valFactories.put(Integer.class.getName(),new DefaultValueFactory(Integer.class));
			valFactories.put(Long.class.getName(),new DefaultValueFactory(Long.class));
			valFactories.put(Boolean.class.getName(),new DefaultValueFactory(Boolean.class));
			valFactories.put(TableRef.class.getName(),new TableRefValueFactory());
			valFactories.put(AttRef.class.getName(),new AttRefValueFactory());
			valFactories.put(Date.class.getName(),new DateValueFactory());
			valFactories.put(MOID.class.getName(),new MOIDValueFactory());
			valFactories.put(MOIDList.class.getName(),new MOIDListValueFactory());
			valFactories.put(Status.class.getName(),new StatusValueFactory());
		}
		
		/**
		 * A later registration for the same class name replaces the earlier factory.
		 */
		public static void addValueFactory(Class clazz,ValueFactory factory){
			valFactories.put(clazz.getName(),factory);
		}

		/**
		 * Builds values through the class's public String constructor.
		 */
		public static class DefaultValueFactory implements ValueFactory{
			Constructor con;

			public DefaultValueFactory(Class clazz){
				try{
					con=clazz.getConstructor(new Class[]{String.class});
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			public Object createValue(String strval){
				Object result=null;
				try{
					if(null==strval){
						// Null text becomes "", so Boolean gives false, String gives "", and
						// Integer or Long throw inside newInstance, which is caught and yields
						// null.
						result=con.newInstance(new Object[]{""});
					}else{
						result=con.newInstance(new Object[]{strval});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return result;
			}
		}

		public static class AttRefValueFactory implements ValueFactory{

			public AttRefValueFactory(){
			}

			/**
			 * The text is parsed as a MOID and wrapped in an AttRef.
			 */
			public Object createValue(String strval){
				MOID moid=MOID.createMOID(strval);
				AttRef ref=new AttRef(moid);
				return ref;
			}
		}

		public static class TableRefValueFactory implements ValueFactory{

			public TableRefValueFactory(){
			}

			/**
			 * The text is parsed as a MOID and wrapped in a TableRef.
			 */
			public Object createValue(String strval){
				MOID moid=MOID.createMOID(strval);
				TableRef ref=new TableRef(moid);
				return ref;
			}
		}

		public static class DateValueFactory implements ValueFactory{
			static SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS (z)");

			public Object createValue(String strval){
				Date result=null;
				try{
					// One SimpleDateFormat is shared by all threads and is not thread-safe, so
					// parsing is serialized on it.
					synchronized(format){
						result=format.parse(strval);
					}
				}catch(ParseException e){
					// Unparseable text yields null and is logged only at debug level.
					if(cat.isDebugEnabled()){
						cat.debug("Failed parsing date "+strval,e);
					}
				}
				return result;
			}
		}

		public static class MOIDValueFactory implements ValueFactory{
			public Object createValue(String strval){
				MOID result=MOID.createMOID(strval);
				return result;
			}

		}

		/**
		 * E.g. "a;;b" gives tokens "a" and "b", since StringTokenizer skips empty tokens; MOIDs
		 * that come back null are dropped, and null input gives an empty list.
		 */
		public static class MOIDListValueFactory implements ValueFactory{
			public Object createValue(String strval){
				MOIDList rc=new MOIDList();
				String mstr;
				if(null!=strval){
					StringTokenizer st=new StringTokenizer(strval,LIST_TOKEN);
					MOID result;
					while(st.hasMoreTokens()){
						mstr=st.nextToken();
						result=MOID.createMOID(mstr);
						if(null!=result){
							rc.add(result);
						}
					}
				}
				return rc;
			}

		}

		public static class StatusValueFactory implements ValueFactory{

			public Object createValue(String strval){
				Status result=new Status();
				// The label and progress are taken from the text on either side of ':' through
				// StringUtil, and the label is mapped to a status code.
				String label=StringUtil.substring(strval,':',1);
				int status=Status.getStatus(label);
				String progressStr=StringUtil.substringFrom(strval,':',1);
				int progress=0;
				try{
					// A missing or non-numeric progress part leaves progress at 0.
					progress=Integer.parseInt(progressStr);
				}catch(Exception e){
				}
				result.setStatus(status);
				result.setProgress(progress);
				return result;
			}
		}
	}

}
