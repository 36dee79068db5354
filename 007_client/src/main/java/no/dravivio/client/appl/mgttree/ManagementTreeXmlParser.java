/*
 * Builds a tree of ManagementTreeQueryNode objects from a tree XML file, parsed once in the
 * constructor and then read through getRoot. Each handler field reacts to one element name, and
 * each XmlTagMapper lists the child elements accepted inside one kind of element. Elements that
 * nest (folder, query, relation, recursive) add a new node under the shared current node and make
 * it current, and restore the parent when they close. Leaf elements such as moid, filter, type,
 * parent, class and exclude only set properties on whichever node is current at that moment.
 */
package no.dravivio.client.appl.mgttree;

import java.util.ArrayList;
import java.util.StringTokenizer;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.common.Env;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ManagementTreeXmlParser {
	/**
	 * Mappers must exist before the handler fields that take them are created; field initializers
	 * run in textual order, so these come first.
	 */
	private XmlTagMapper treeMapper = new XmlTagMapper();
	private XmlTagMapper queryMapper = new XmlTagMapper();
	private XmlTagMapper relationMapper = new XmlTagMapper();
	private XmlTagMapper recursiveMapper = new XmlTagMapper();
	private XmlTagMapper folderMapper = new XmlTagMapper();
	private XmlTagMapper moidMapper = new XmlTagMapper();

	/**
	 * Stays null if parsing fails before a tree element is seen, because the constructor only
	 * prints the exception.
	 */
	private ManagementTreeQueryNode rootNode;
	/**
	 * Moves down one level at each nesting start tag and back up at its end tag, so siblings
	 * attach to the enclosing element's node.
	 */
	private ManagementTreeQueryNode current;

	public static String treeRoot = ClientUtil.configRoot;
	public static String COMBO_ROOT = "../res/tree/";
	public static String rootExt = ".tree.xml";

	/**
	 * The handler fields are all initialized before this body runs, so they can be registered
	 * here. Only xmlTree is given to the parser; every deeper element is reached through the
	 * mappers chained from it.
	 */
	public ManagementTreeXmlParser(String id) {		
		// Top level of a tree may hold query, folder, relation and root elements.
		treeMapper.addHandlers(new XmlTagHandler[] {
				xmlQuery, xmlFolder, xmlRelation,
				xmlRoot, });

		queryMapper.addHandlers(new XmlTagHandler[] {
				xmlQuery, xmlRelation, xmlRecursive,
				xmlFolder, xmlMoid, });

		relationMapper.addHandlers(new XmlTagHandler[] {
				xmlQuery, xmlRelation, xmlRecursive,
				xmlFolder, xmlParent, xmlType, xmlMoid, xmlFrom, xmlFilter,});

		// A recursive element takes no nested queries or folders, only properties of its own node.
		recursiveMapper.addHandlers(new XmlTagHandler[] {
				xmlParent, xmlType, xmlMoid, xmlFilter,});

		folderMapper.addHandlers(new XmlTagHandler[] {
				xmlQuery, xmlRelation, xmlRecursive,
				xmlFolder, });

		// Inside moid only class and exclude entries are recognised.
		moidMapper.addHandlers(new XmlTagHandler[] {
				xmlClass, excludeClass,});

		try {
			DefaultXmlParser parser = new DefaultXmlParser();
			parser.initParser(new XmlTagHandler[] { xmlTree });
			String filename;
			// A plain id is looked up in the tree config directory, a path is used as given
			if (id.indexOf('\\') == -1 && id.indexOf('/') == -1) {
				// For example, id "ManagementTree" becomes treeRoot + "ManagementTree.tree.xml",
				// while "a/b" becomes "a/b.tree.xml".
				filename = treeRoot + id + rootExt;
			} else
				filename = id + rootExt;
			parser.parseDocument(filename);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Get the root node of the parsed management tree
	 * @return rootNode
	 */
	public ManagementTreeQueryNode getRoot() {
		return this.rootNode;
	}

	//	 Only for testing purposes
	public static void main(String[] args) {
		/*
		 * Set up custom configuration for this specific test instance.
		 */
		PropertyConfigurator.configure(ClientUtil.configRoot + "logging.properties");

		new ManagementTreeXmlParser("ManagementTree");
	}

	// XmlTagHandlers	
	public XmlTagHandler xmlTree =
		new XmlTagHandler("tree", treeMapper) {
		// Creates the root with kind 0 and also publishes it in the parse context under "root".
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			rootNode = new ManagementTreeQueryNode(0);
			context.set("root", rootNode);
			current = rootNode;
		}
	};
	public XmlTagHandler xmlRoot =
		new XmlTagHandler("root") {
		// Has no mapper, so child elements of root are not handled. Depends on xmlTree having
		// created rootNode first.
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			MOID rootMoid = null;
			String ref = atts.getValue("ref");
			
			// A ref is looked up in Env under "TREE." plus the ref; if it does not resolve,
			// rootMoid stays null and the root receives a null MOID.
			if (ref != null) {
				MOID moid = (MOID) Env.getInstance().getObject("TREE." + ref);
				if (moid != null){
					rootMoid = moid;
				}
				else {
					log.error("Unable to resolve reference to MOID: " + ref);
				}
				
			}
			else {
				// Without a ref, the MOID is built from the class, oid and rid attributes
				// directly.
				String mClass = atts.getValue("class");
				String mOid = atts.getValue("oid");
				String mRid = atts.getValue("rid");
				rootMoid = new MOID(mClass, mOid,  new RID( mRid));
			}
			rootNode.setMoid(rootMoid);
		}
	};
	public XmlTagHandler xmlQuery =
		new XmlTagHandler("query", queryMapper) {
		// Query nodes get kind 2; folder, relation and recursive use 1, 3 and 4 with the same push
		// and pop pattern.
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			ManagementTreeQueryNode newNode = new ManagementTreeQueryNode(2);
			current.addQuery(newNode);
			current = newNode;
		}
		public void endElement(XmlContext context) throws SAXException {
			// Relies on getParentNode returning the node this one was added to, otherwise later
			// siblings would attach at the wrong level.
			current = current.getParentNode();
		}
	};
	public XmlTagHandler xmlRelation =
		new XmlTagHandler("relation", relationMapper) {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			ManagementTreeQueryNode newNode 
			= new ManagementTreeQueryNode(3);
			current.addQuery(newNode);
			current = newNode;
		}
		public void endElement(XmlContext context) throws SAXException {
			current = current.getParentNode();
		}
	};
	public XmlTagHandler xmlRecursive =
		new XmlTagHandler("recursive", recursiveMapper) {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			ManagementTreeQueryNode newNode 
			= new ManagementTreeQueryNode(4);
			current.addQuery(newNode);
			current = newNode;
		}
		public void endElement(XmlContext context) throws SAXException {
			current = current.getParentNode();
		}
	};
	public XmlTagHandler xmlFolder =
		new XmlTagHandler("folder", folderMapper) {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			ManagementTreeQueryNode newNode 
			= new ManagementTreeQueryNode(1);
			current.addQuery(newNode);
			current = newNode;
		}
		public void endElement(XmlContext context) throws SAXException {
			current = current.getParentNode();
		}
	};

	public XmlTagHandler excludeClass = 
		new XmlTagHandler("exclude") {
		// Adds one exclusion to the current node per exclude element, so repeated elements
		// accumulate.
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			ManagementTreeQueryNode.ExcludeInfo ei = new 
			ManagementTreeQueryNode.ExcludeInfo();
			ei.className = atts.getValue("class");
			ei.oid = atts.getValue("oid");
			ei.setCondition(atts.getValue("condition"));
			current.addExclude(ei);
		}
	};
	public XmlTagHandler xmlClass = 
		new XmlTagHandler("class") {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			String cls = atts.getValue("name");
			// A class element without a name attribute is ignored.
			if (cls != null)
				current.addClass(cls);
		}
	};
	public XmlTagHandler xmlMoid = 
		new XmlTagHandler("moid", moidMapper) {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			// A missing or non-numeric maxdepth makes the Integer constructor throw
			// NumberFormatException, which is swallowed, leaving the depth unset.
			try {
				String depth = atts.getValue("maxdepth");
				current.setMaxDepth(new Integer(depth));
			} catch (NumberFormatException nfe) {
			}
			String ref = atts.getValue("ref");
			
			// Same resolution rule as root: an unresolved ref is logged and the node's MOID is
			// left untouched.
			if (ref != null) {
				MOID moid = 
					(MOID) Env.getInstance().getObject("TREE." + ref);
				if (moid != null){
					current.setMoid(moid);
				}
					
				else {
					log.error("Unable to resolve reference to MOID: " + ref);
				}
				
			}
			else {
				String mClass = atts.getValue("class");
				String mOid = atts.getValue("oid");
				String mRid = atts.getValue("rid");
				current.setMoid(mClass, mOid, mRid);
			}
		}
	};

	public XmlTagHandler xmlFilter = 
		new XmlTagHandler("filter") {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			String filter = atts.getValue("value");
			// Splits on commas, and StringTokenizer drops empty tokens, so "a,,b" yields ["a",
			// "b"].
			StringTokenizer st = new StringTokenizer(filter, ",");
			ArrayList list = new ArrayList();
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
			current.setFilter(list);
		}
	};
	public XmlTagHandler xmlParent = 
		new XmlTagHandler("parent") {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			String pClass = atts.getValue("class");
			current.setParent(pClass);
		}
	};
	public XmlTagHandler xmlType = 
		new XmlTagHandler("type") {
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			String name = atts.getValue("name");
			String from = atts.getValue("from");
			String to = atts.getValue("to");
			current.setType(name, from, to);
		}
	};
	public XmlTagHandler xmlFrom = 
		new XmlTagHandler("from") {
		// Sets the relation's starting MOID, resolved from a ref or built from class, oid and rid
		// like the moid element.
		public void startElement(Attributes atts, XmlContext context) throws SAXException {
			String ref = atts.getValue("ref");
			
			if (ref != null) {
				MOID moid = 
					(MOID) Env.getInstance().getObject("TREE." + ref);
				if (moid != null){
					current.setFromMoid(moid);
				}					
				else {
					log.error("Unable to resolve reference to MOID: " + ref);
				}				
			}
			else {
				String mClass = atts.getValue("class");
				String mOid = atts.getValue("oid");
				String mRid = atts.getValue("rid");
				current.setFromMoid(mClass, mOid, mRid);
			}
		}
	};
}
