package no.dravivio.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.xml.XmlUtil;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class is used as a simple environment representation, loaded from
 * XML (and .env). It also supports loading and saving configuration
 * user data to the UserData dir (see Globals class).
 */
public class Env implements IContextProvider {

	// Env file Tags
	private static final String TAG_ENV = "env";
	private static final String TAG_ITEM = "item";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VALUE = "value";

	private static final String TYPE_LIST = "list";

	// prefix used by saveObject to guarantee that tag names do not start with a digit
	// - see saveObject
	public static final String NUMBER_PREFIX = "_N_";

	public static final int ERROR = -1;
	public static final int OK = 0;
	public static final int FILE_NOT_FOUND = 1;
	public static final int PARSE_ERROR = 2;

	private static Logger log = Logger.getLogger(Env.class);
	private static Env instance;
	private static String configRoot = Globals.configRoot;
	private static String configExt = ".env.xml";
	private static String localRoot = Globals.settingsRoot();

	private static EnvXmlHandler parserHandler = new EnvXmlHandler();
	private static Object lock = new Object();

	/** Contains the environment items */
	private Map<String, Object> map;
	private ResourceRepository resourceRepository;


	public Env() {
		map = new HashMap<String, Object>();
		resourceRepository = ResourceRepository.getInstance();
	}


	public Env(String envFile, boolean local) {
		this();
		if (local) {
			loadLocal(envFile);
		}
		else {
			load(envFile);
		}
	}


	/**
	 * Parses command-line style arguments. Plain arguments go into the "args" list in order. A
	 * "-name value" pair stores the String value under name. A switch with no value stores Boolean
	 * true. Example: {"a", "-v", "-n", "5", "b"} gives args=[a, b], v=true, n="5".
	 */
	public Env(String[] args) {
		this();
		// Format: java Class arg1 arg2 -id1 10 value1 -id2 value2
		if (args != null) {
			String id = null;

			// Initialize a argument list
			List<String> argList = new ArrayList<String>();
			set("args", argList);

			int i = 0;
			while (i < args.length) {
				String v = args[i++];

				// Any token starting with '-' is taken as a switch name, so a negative number such
				// as "-5" cannot be a switch value.
				if (v.charAt(0) == '-') {
					if (id != null) {
						// Switch without parameter, set it's value to true
						set(id, new Boolean(true));
					}
					id = v.substring(1);
				}
				else {
					if (id != null) {
						// Value for switch
						set(id, v);
						id = null;
					}
					else {
						// No switch, this is a regular argument
						argList.add(v);
					}
				}
			}

			// A switch in the last position has nothing after it and becomes true.
			if (id != null) {
				// Switch without parameter, set it's value to true
				set(id, new Boolean(true));
			}
		}
	}


	/**
	 * Gets the one and only instance of Env. When this static method is called,
	 * this also sets up a default environment.
	 * @return the default Env instance
	 */
	public static synchronized Env getInstance() {
		// Defaults from configRoot are loaded first and user settings second. A top-level key
		// present in both ends up with the user value. A group element replaces the whole sub-Env
		// rather than merging into it.
		if (instance == null) {
			instance = new Env();
			if (log.isDebugEnabled()) {
				log.debug("Initalising default environment");
			}

			// Loads all the settings in the default config root directory
			instance.loadAll(configRoot);

			// Load user settings root
			String home = Globals.settingsRoot();
			if (log.isDebugEnabled()) {
				log.debug("User startup config root: " + home);
			}
			instance.loadAll(home);
		}
		return instance;
	}


	public Enumeration<String> keys() {
		return Collections.enumeration(map.keySet());
	}


	public Iterator<String> keyIterator() {
		return map.keySet().iterator();
	}


	public Set<String> getKeySet() {
		return map.keySet();
	}


	public int size() {
		return map.size();
	}


	public String toString() {
		try {
			Document dom = getDOM();

			StringWriter writer = new StringWriter();
			XmlUtil.saveXml(writer, dom);
			return writer.toString();
		} catch (Throwable e) {
			// Any failure while building or writing the DOM falls back to Object.toString.
			return super.toString();
		}
	}

	//--------------------------------------------------------------------

	/**
	 * Make all directories for a path. Path may contain subdirectories
	 * @param fullPath path to create dir on
	 */
	private void makeDirs(String fullPath) {
		File f = new File(fullPath);
		// A path ending in "/" is created as a directory itself. Otherwise only its parent is
		// created, e.g. "a/b/c.xml" creates a/b. A bare file name has no parent and nothing is
		// created.
		if (!fullPath.endsWith("/")) {
			f = f.getParentFile();
		}
		if (f != null && !f.exists()) {
			f.mkdirs();
		}
	}


	public String getString (String name) {
		Object value = getObject(name);

		if (value != null) {
			return value.toString();
		}
		return null;
	}


	/**
	 * Get a String output
	 * @param name string name
	 * @param def default string output
	 */
	public String getString (String name, String def) {
		String val = getString(name);
		if (val == null) {
			val = def;
		}
		return val;
	}


	/**
	 * The default is used only when the key is absent. A present value that is not recognised
	 * gives false, not def.
	 */
	public boolean getBoolean(String name, boolean def) {
		Object value = getObject(name);
		if (value != null) {
			return getBoolean(name);
		}
		return def;
	}


	public boolean getBoolean(String name) {
		Object value = getObject(name);
		if (value != null) {
			if (value instanceof Integer) {
				// Numbers count as true from 1 upward. A Double is truncated first, so 0.9 is
				// false and 1.5 is true.
				return ((Integer) value).intValue() >= 1;
			}
			else if (value instanceof Double) {
				return ((Double) value).intValue() >= 1;
			}
			else if (value instanceof Boolean) {
				return (Boolean) value;
			}
			else if (value instanceof String) {
				// Only "true", "t" and "1" are accepted, in any case. Every other string is false.
				String str = ((String) value).toLowerCase();
				if (str.equals("true") || str.equals("t") || str.equals("1")) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * A Double (as produced by parse) is truncated, e.g. 2.7 gives 2. Any other type is parsed
	 * from its text and throws NumberFormatException for text such as "2.5" or "abc".
	 */
	public int getInt(String name, int def) {
		Object value = getObject(name);
		if (value != null) {
			if (value instanceof Integer) {
				return (Integer) value;
			}
			else if (value instanceof Double) {
				return ((Double) value).intValue();
			}
			return Integer.parseInt(value.toString());
		}
		return def;
	}


	public int getInt(String name) {
		Object value = getObject(name);
		if (value != null) {
			if (value instanceof Integer) {
				return (Integer) value;
			}
			else if (value instanceof Double) {
				return ((Double) value).intValue();
			}
			return Integer.parseInt(value.toString());
		}
		return 0;
	}


	/**
	 * Get long output
	 * @param name The long name
	 * @param def The default long value
	 * @return A long
	 */
	public long getLong(String name, long def) {
		// Long and Integer are returned directly. Any other value is parsed from its text with
		// Long.parseLong.
		Object value = getObject(name);
		if (value != null) {
			if (value instanceof Long) {
				return (Long) value;
			}
			else if (value instanceof Integer) {
				return ((Integer) value).longValue();
			}
			return Long.parseLong(value.toString());
		}
		return def;
	}

	/**
	 * Get a Long value (calls getLong(name, 0))
	 * @param name The long name
	 * @return A long
	 */
	public long getLong(String name) {
		return getLong(name, 0);
	}


	/**
	 * Absent keys give 0.0. There is no separate default for this getter.
	 */
	public double getDouble(String name) {
		Object value = getObject(name);
		if (value != null) {
			if (value instanceof Integer) {
				return ((Integer) value).doubleValue();
			}
			else if (value instanceof Double) {
				return (Double) value;
			}
			return Double.parseDouble(value.toString());
		}
		return 0.0;
	}


	public ArrayList getList(String name) {
		Object value = getObject(name);
		if (value instanceof ArrayList) {
			return (ArrayList) value;
		}
		return null;
	}


	/**
	 * Return the length or count of the given list
	 * @param name name of the list
	 * @return list length, or -1 if list does not exist
	 */
	public int getListLength(String name) {
		// Returns -1 for an absent key or a non-list value, so that case can be told apart from an
		// empty list (0).
		Object value = getObject(name);

		if(value instanceof ArrayList){
			return ((ArrayList) value).size();
		}
		else {
			return -1;
		}
	}


	public Env getEnv(String name) {
		Object value = getObject(name);
		if (value instanceof Env) {
			return (Env) value;
		}
		return null;
	}


	/**
	 * Returns a environment from this env
	 * @param name name of env
	 * @param def environment to return if env not found
	 * @return environment for <name>, or def if not found
	 */
	public Env getEnv(String name, Env def) {
		Env env = getEnv(name);
		return env != null ? env : def;
	}


	/**
	 * Returns a color from this env
	 * @param name name of env
	 * @param def color to return if res not found
	 * @return color for <name>, or def if not found
	 */
	public java.awt.Color getColor(String name, java.awt.Color def) {
		java.awt.Color result = def;
		Object o = getObject(name);
		if (o instanceof Env) {
			Env sub = (Env) o;
			int r, g, b;
			// Missing components default to 255, so an empty sub-environment yields white. Only
			// the sub-Env form is read; a stored Color object is ignored and def is returned.
			r = sub.getInt("r", 255);
			g = sub.getInt("g", 255);
			b = sub.getInt("b", 255);
			result = new java.awt.Color(r, g, b);
		}
		return result;
	}


	/**
	 * Gets the font
	 * @param name name of the font
	 * @param def default font
	 * @return A Font object
	 */
	public java.awt.Font getFont(String name, java.awt.Font def) {
		java.awt.Font result = def;
		Object o = getObject(name);
		if (o instanceof Env) {
			Env sub = (Env) o;
			String fontName;
			int style, size;
			// Missing entries default to Helvetica, Font.PLAIN and size 12. Style is the int
			// constant, e.g. Font.BOLD.
			fontName = sub.getString("name", "Helvetica");
			style = sub.getInt("style", java.awt.Font.PLAIN);
			size = sub.getInt("size", 12);
			result = new java.awt.Font(fontName, style, size);
		}
		return result;
	}


	public ImageIcon getImageIcon(String name, ImageIcon def) {
		ImageIcon result = def;
		Object o = getObject(name);
		if (o instanceof String) {
			// A String value is looked up as an image resource name. If the lookup returns null,
			// def is kept.
			ImageIcon r = ResourceService.getInstance().getImage((String) o);
			if (r != null) {
				result = r;
			}
		}
		else if (o instanceof ImageIcon) {
			result = (ImageIcon) o;
		}
		return result;
	}


	/**
	 * Returns a point object from this env
	 * @param name name of env
	 * @param def point to return if res not found
	 * @return point for <name>, or def if not found
	 */
	public java.awt.Point getPoint(String name, java.awt.Point def) {
		java.awt.Point result = def;
		Object o = getObject(name);
		if (o instanceof Env) {
			Env sub = (Env) o;
			int x, y;
			x = sub.getInt("x", 0);
			y = sub.getInt("y", 0);
			result = new java.awt.Point(x, y);
		}
		else if (o instanceof java.awt.Point) {
			result = (java.awt.Point) o;
		}
		return result;
	}


	/**
	 * Get the dimension of an Object (width and height components of dimension)
	 * @param name dimension name
	 * @param def default dimension
	 * @return The object Dimension, if no dimension then return <code>def</code>
	 */
	public java.awt.Dimension getDimension(String name, java.awt.Dimension def) {
		java.awt.Dimension result = def;
		Object o = getObject(name);
		if (o instanceof Env) {
			Env sub = (Env) o;
			int x, y;
			x = sub.getInt("width", 0);
			y = sub.getInt("height", 0);
			result = new java.awt.Dimension(x, y);
		}
		else if (o instanceof java.awt.Dimension) {
			result = (java.awt.Dimension) o;
		}
		return result;
	}


	/**
	 * Spaces and '&' are turned into '_' here, as in set and remove, so all three address the same
	 * key. A dotted name is resolved one segment at a time through nested Envs.
	 */
	public Object getObject(String name) {
		// Convert any spaces or ampersand (&) to underscore
		name = name.replace(' ', '_');
		name = name.replace('&', '_');

		// Search the path
		int idx = name.indexOf('.');
		if (idx == -1) {
			return map.get(name);
		}

		// Find the parent
		String item = name.substring(0, idx);
		Object value = map.get(item);

		// Can only get a object from subenvironments
		if (value instanceof Env) {
			Env env = (Env) value;
			return env.getObject(name.substring(idx+1));
		}

		// A Map at the first segment receives the whole remainder as one key. For example, "m.a.b"
		// looks up "a.b" and does not descend further.
		if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			return map.get(name.substring(idx+1));
		}

		if (log.isDebugEnabled()) {
			log.debug("Environment variable not found: " + name);
		}
		return null;
	}


	/**
	 * Removes a given element from the Env map
	 * @param name name of the removed element
	 * @return removed Object
	 */
	public Object remove(String name) {
		// Konverter mellomrom til underscores
		name = name.replace(' ', '_');
		name = name.replace('&', '_');

		// S?k i pathen
		int idx = name.indexOf('.');
		if (idx == -1) {
			return map.remove(name);
		}

		// Finn forelderen
		String item = name.substring(0, idx);
		Object value = map.get(item);

		// Kan bare fjerne et objekt fra subenvironments
		if (value instanceof Env) {
			Env env = (Env) value;
			return env.remove(name.substring(idx + 1));
		}

		if (log.isDebugEnabled()) {
			log.debug("Environment variable not found: " + name);
		}
		return null;
	}


	/**
	 * Sets an object in the Env class
	 * @param name name of the object
	 * @param value value to set
	 */
	public void set(String name, Object value) {
		// Convert any spaces or ampersand (&) to underscore
		name = name.replace(' ', '_');
		name = name.replace('&', '_');

		int idx = name.indexOf(".");
		// idx > 0 is required, so a name starting with '.' is stored as a flat key.
		if (idx > 0) {
			String path = name.substring(0, idx);
			Object obj = getObject(path);

			// If the Object doesn't exist, then we create a new environment for the element
			if (obj == null) {
				// Missing intermediate levels are created as empty Envs. For example, set("a.b.c",
				// v) creates both a and a.b.
				obj = new Env();
				setObject(path, obj);
			}

			// Sets the proper object
			if (obj instanceof Env) {
				// If the intermediate value exists but is not an Env, the value is not stored
				// anywhere.
				Env e = (Env) obj;
				name = name.substring(idx + 1);
				e.set(name, value);
			}
		}
		else {
			setObject(name, value);
		}
	}


	/**
	 * Stores the key as given, with no underscore conversion and no splitting on '.'.
	 */
	public void setObject(String name, Object value) {
		map.put(name, value);
	}


	/**
	 * Components are stored as Integers in a sub-environment, in the layout getRectangle reads
	 * back.
	 */
	public void setRectangle(String name, Rectangle rect) {
		set(name + ".x", new Integer(rect.x));
		set(name + ".y", new Integer(rect.y));
		set(name + ".width", new Integer(rect.width));
		set(name + ".height", new Integer(rect.height));
	}


	/**
	 * Gets a Rectangle from this environment
	 * @param name name of the Rectangle
	 * @param def default Rectangle to return if <code>name</code> is not found
	 * @return Rectangle object, def if not found
	 */
	public Rectangle getRectangle(String name, Rectangle def) {
		Rectangle result = def;
		Object o = getObject(name);
		if (o instanceof Env) {
			Env sub = (Env) o;
			int x, y, width, height;
			x = sub.getInt("x", 0);
			y = sub.getInt("y", 0);
			width = sub.getInt("width", 0);
			height = sub.getInt("height", 0);
			result = new Rectangle(x, y, width, height);
		}
		else if (o instanceof Rectangle) {
			result = (Rectangle) o;
		}
		return result;
	}


	/**
	 * Copies an environment
	 * @param env environment to copy into current
	 */
	public void copy(Env env) {
		// Copies only the top-level references, so nested Envs and lists are shared by both
		// environments. Existing keys are overwritten.
		if (map != null && env != null && env.map != null) {
			map.putAll(env.map);
		}
	}


	/**
	 * Saves this environment to disk in the UserData dir as fileName.
	 *
	 * @see no.dravivio.common.Globals
	 */
	public void saveLocal(String fileName) {
		File userDataDir = Globals.getUserDataDir();
		File f = new File(userDataDir, fileName);
		save(f.getPath());
	}


	/**
	 * Saves this environment to disk as filename.
	 * @param fileName file to save env to
	 */
	public void save(String fileName) {
		try {
			// Create document
			Document doc = getDOM();
			// Parent directories must exist before the XML file can be written.
			makeDirs(fileName);
			XmlUtil.saveXml(fileName, doc);
		}
		catch (Throwable ex) {
			// Failures are only logged. The caller cannot tell that the file was not written.
			log.error("Failed saving env XML file: " + fileName , ex);
		}
	}


	/**
	 * Save this environment to the given stream
	 * @param stream to save environment
	 */
	public void save(OutputStream stream) {
		try {
			// Create document
			Document doc = getDOM();
			XmlUtil.saveXml(stream, doc);
		} catch (Throwable ex) {
			log.error("Failed saving env XML file to stream!" , ex);
		}
	}


	private void save(Document doc, Element element) {
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			// Recursively walk the tree to find the elements
			String key = iter.next();
			Object o = map.get(key);
			saveObject(doc, element, key, o);
		}
	}


	/**
	 * Nested Envs become child elements and lists become elements with type="list" holding one
	 * <item> per entry. Scalars become attributes via toString, so Double, Integer and Boolean
	 * come back as Strings after a reload. Null values are not written at all.
	 */
	private void saveObject(Document doc, Element element, String key, Object o) {
		if (o instanceof Env) {
			Env e = (Env) o;
			// An empty sub-environment is written as an empty element, so the key still exists on
			// reload.
			if (e.size() == 0) {
				Element newElement = doc.createElement(key);
				element.appendChild(newElement);
			}
			else {
				Element envElement = element;
				// A null key means this Env is a list item. Its entries are written directly onto
				// the enclosing <item> element.
				if (key != null) {
					// XML names cannot start with a digit, so a key such as "3" is written as
					// "_N_3". EnvXmlHandler strips the prefix again on read.
					if (Character.isDigit(key.charAt(0))) {
						// Numbers are not allowed as first character in tags
						key = NUMBER_PREFIX + key;
					}
					envElement = doc.createElement(key);
					element.appendChild(envElement);
				}
				e.save(doc, envElement);
			}
		}
		else if (o instanceof ArrayList) {
			Element listElement = element;

			if (key != null) {
				listElement = doc.createElement(key);
				element.appendChild(listElement);
			}

			listElement.setAttribute(ATTR_TYPE, TYPE_LIST);

			ArrayList list = (ArrayList) o;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Element listItem = doc.createElement(TAG_ITEM);
				saveObject(doc, listItem, null, it.next());
				listElement.appendChild(listItem);
			}
		}
		else if (o != null) {
			// A keyed scalar becomes an attribute of the parent element. A list entry has no key
			// and uses the "value" attribute that EnvXmlHandler reads back.
			if (key != null) {
				element.setAttribute(key, o.toString());
			}
			else {
				element.setAttribute(ATTR_VALUE, o.toString());
			}
		}
	}


	/**
	 * The root element is named "env" so that EnvXmlHandler reads its attributes as top-level
	 * entries.
	 */
	public Document getDOM() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element root = document.createElement("env");

			// Do save
			save(document, root);
			document.appendChild(root);
			return document;
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Returns null on any failure. Callers pass the result straight to XmlUtil.
			return null;
		}
	}
	
	/** Loads all XML-files in a specific root dir:
	 * root/*.env.xml
	 * Number of files loaded is unlimited.
	 * Subdirs is not searched.
	 */
	public void loadAll(String root) {
		synchronized(lock) {
			
			if(log.isDebugEnabled()) {
				log.debug("Loading environment root: " + root);
			}

			class ResourcesFileFilter implements FileFilter {
				public boolean accept(File file) {
					if(file.getName().endsWith(configExt)) {
						return true;
					}
					return false;
				}
			}
			
			// Only files ending in ".env.xml" directly in root are loaded. They are loaded in the
			// order returned, and for a key repeated across files the last file loaded wins. A
			// null result is treated as no files.
			File[] files = resourceRepository.listFiles(new File(root), new ResourcesFileFilter());
			if(files != null) {
				for(int i = 0;i<files.length;i++) {
					load(files[i].getPath().toString());
				}
			}
		}
	}
	
	/**
	 * Looks in local user data directory for the file <name> if the file 
	 * does not exist. Then it is tried to load from the resource directory.
	 *
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	public int loadLocalOrDefault(String fileName) {
		// The fallback also runs on PARSE_ERROR. Entries read before the parse failed stay in the
		// map, and the default file then loads over them.
		int loaded = loadLocal(fileName);
		// Try to load the file as a resource
		if(loaded != OK) {
			loaded = load(fileName);
		}
		return loaded;
	}

	/**
	 * Looks in local user data directory for the file <name>
	 *
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	public int loadLocal(String fileName) {
		String fn = new File(Globals.getUserDataDir(), fileName).getPath();
		return load(fn);
	}

	/**
	 * Loads the config from the given file through the resource repository
	 *
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	public int load(String filename) {
		if (log.isDebugEnabled()) {
			log.debug("Loading environment: " + filename);
		}

		// Reads through the resource repository instead of opening the file directly. A null
		// stream is reported as FILE_NOT_FOUND.
		InputStream is = resourceRepository.getResourceInputStream(new File(filename));

		if(is != null){
			try {
				return load(is, filename);
			}
			finally {
				try {
					is.close();
				}
				catch (Exception ex) {
					log.warn("Failed closing env file: " + filename, ex);
				}
			}
		}
		else {
			if(log.isDebugEnabled()) {
				log.debug("File not found: " + filename);
			}
			return FILE_NOT_FOUND;
		}
	}

	/**
	 * Loads the config from a reader
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	public int load(Reader reader, String id) {
		InputSource is = new InputSource(reader);
		return load(is, id);
	}

	/**
	 * Loads the config from an inputstream
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	public int load(InputStream stream, String id) {
		InputSource is = new InputSource(stream);
		return load(is, id);
	}

	
	/**
	 * Loads the config from an inputsource
	 * @return OK, FILE_NOT_FOUND or PARSE_ERROR
	 */
	private int load(InputSource is, String id) {
		// Synchronised on the static lock because parserHandler is one shared static instance that
		// setEnv redirects to this Env for the duration of the parse.
		synchronized (lock) {
			// Setup parser
			try {
				XMLReader xmlReader = XMLReaderFactory.createXMLReader();

				// Do not resolve external entities
				try {
					// A parser that rejects these features is still used as is.
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException unsupported) {
					// Parser does not support these features
				}

				// Use Env as builder's primary map
				parserHandler.setEnv(this);

				// Parse
				xmlReader.setContentHandler(parserHandler);
				// The system id lets handler error messages name the source being parsed.
				is.setSystemId(id);
				xmlReader.parse(is);
				return OK;
			}
			catch (SAXException se) {
				Exception ex = se.getException();
				if (ex instanceof ClassNotFoundException) {
					// Parser not found
					log.warn("XML parser init failed", ex);
				}
				else if (null == log) {
					// Log4j not up and running yet - throw it to stderr
					System.err.println("Log4J not initialized for some reason... dumping stack trace to stderr.");
					ex.printStackTrace();
				}
				else if (null == ex) {
					// Parse error
					log.error("load(" + id + ") caught SAXException.", se);
				}
			}
			catch (Exception ex) {
				log.error("load(" + id + ") caught " + ex.getClass().getName(), ex);
			}
		}
		// Every exception path ends here with PARSE_ERROR.
		return PARSE_ERROR;
	}

	/**
	 * Reads a whitespace-separated "label value" format in which "{ ... }" opens a sub-Env and "[
	 * ... ]" a list. For example, "name \"John Doe\" size 12 tags [ a b ] pos { x 1 y 2 }" stores
	 * size as Double 12.0. Errors are only printed, and entries read before the error remain.
	 */
	public void parse(String inputString) {
		Reader fr = null;
		try {
			fr = new StringReader(inputString);
			StreamTokenizer st = new StreamTokenizer(fr);
			// Every printable character from 33 up is a word character, so brackets and braces are
			// recognised only as separate words. For example, "a {" opens a block but "a{" is one
			// label.
			st.wordChars(33, 255);
			st.quoteChar('"');
			readBlock(st);
			fr.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private ArrayList readList(StreamTokenizer st) {
		ArrayList list = new ArrayList();
		try {
			int tokenType = 0;
			while ((tokenType = st.nextToken()) != st.TT_EOF) {
				String value = st.sval;
				// A quoted "]" also closes the list. Number tokens have a null sval, so they never
				// match here.
				if ("]".equals(value)) {
					break;
				}

				if (tokenType == st.TT_WORD || tokenType == '"') {
					// Check for environment or list
					if (value.equals("{")) {
						Env newEnv = new Env();
						newEnv.readBlock(st);
						list.add(newEnv);
					}
					else if (value.equals("[")) {
						ArrayList newList = readList(st);
						list.add(newList);
					}
					else {
						list.add(value);
					}
				}
				else if (tokenType == st.TT_NUMBER) {
					// Numbers are stored as Double, which getInt and getBoolean truncate.
					list.add(new Double(st.nval));
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}


	private void readBlock(StreamTokenizer st) {
		try {
			int tokenType = 0;
			while ((tokenType = st.nextToken()) != st.TT_EOF) {
				if (tokenType == st.TT_WORD) {
					String label = st.sval;
					// Labels must be bare words. A quoted or numeric token in label position is
					// skipped.
					if (label.equals("}")) {
						break;
					}

					tokenType = st.nextToken();
					// A quoted "{" or "[" opens a block or list just like a bare one.
					if (tokenType == st.TT_WORD || tokenType == '"') {
						String value = st.sval;
						// Check for environment or list
						if (value.equals("{")) {
							Env newEnv = new Env();
							newEnv.readBlock(st);
							map.put(label, newEnv);
						}
						else if (value.equals("[")) {
							ArrayList newList = readList(st);
							map.put(label, newList);
						}
						else {
							map.put(label, value);
						}
					}
					else if (tokenType == st.TT_NUMBER) {
						map.put(label, new Double(st.nval));
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public void clear() {
		map.clear();
	}


	/**
	 * @see no.dravivio.common.IContextProvider#getContext(String)
	 */
	public String getContext(String cID) {
		// Absent keys give null.
		return getString(cID);
	}


	/**
	 * Builds a nested sample with a list and saves it as test.xml in the user data directory.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		Env e = new Env();
		e.set("test", "Hei");

		Env inner = new Env();
		inner.set("another", "test");
		inner.set("albert", "einstein");
		e.set("inner", inner);

		Env fruit = new Env();
		fruit.set("count", "2");
		Env banana = new Env();
		banana.set("size", "10");
		banana.set("edible", new Boolean(true));
		fruit.set("banana", banana);
		e.set("fruit", fruit);

		ArrayList list = new ArrayList();
		list.add("a");
		list.add("b");
		list.add("c");

		Env element = new Env();
		element.set("width", "10");
		element.set("height", "20");
		list.add(element);
		list.add(fruit);

		e.set("liste", list);
		e.saveLocal("test.xml");
	}

}
