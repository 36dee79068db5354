/*
 * A SAX content handler that fills an Env from env XML. Env.load points it at the target with
 * setEnv and then parses, and Env reuses one static instance under its lock. In startElement, each
 * nested element pushes its parent (an Env or a list) onto envStack and picks a new target, and
 * endElement pops the parent back. Character data collects in currentString but is used only for
 * script elements, where it is split on ';'.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The handler class builds up an {@link Env Env} as it is parsed.
 */
public class EnvXmlHandler implements ContentHandler {

	private static Category log = Category.getInstance("Env");
	private Locator locator;
	// Content character buffer
	private StringBuffer currentString = new StringBuffer();
	
	private Env root;
	/**
	 * This holds the parent to return to when an element closes, either an Env or an ArrayList.
	 * endElement pops one entry for each element not named env.
	 */
	private Stack envStack = new Stack();
	/**
	 * The list branches set this to null, so that currentList becomes the active target until an
	 * item element picks an Env again.
	 */
	private Env currentEnv;
	private ArrayList currentList;
	
	/** True if this is a script environment. */
	private boolean script = false;

	/**
	 * Constructor. Starts with an empty root environment.
	 */
	EnvXmlHandler() {
		root = new Env();
		currentEnv = root;
	}

	/**
	 * A null argument gives a fresh empty root. The stack is cleared so that entries from an
	 * earlier parse cannot leak into this one.
	 */
	void setEnv(Env e) {
		if (e != null) {
			root = e;
		}
		else {
			root = new Env();
		}
		currentEnv = root;
		envStack.clear();
	}

	public Env getEnv() {
		return root;
	}

	// Content handling

	public void characters(char[] ch, int start, int length) throws SAXException {
		currentString.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
		this.locator=locator;
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void error(String message) {
		log.error(message+" at line "+locator.getLineNumber()+", column "+locator.getColumnNumber()+" in "+locator.getSystemId());
	}

	public void throwSAXException(String message) throws SAXException {
		throw new SAXException(message+" at line "+locator.getLineNumber()+", column "+locator.getColumnNumber()+" in "+locator.getSystemId());
	}

	public void throwSAXException(String message, Exception ex) throws SAXException {
		throw new SAXException(message+" at line "+locator.getLineNumber()+", column "+locator.getColumnNumber()+" in "+locator.getSystemId(), ex);
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// This undoes the prefix that Env.saveObject adds to keys starting with a digit, so "_N_3"
		// becomes "3" again.
		if (localName.startsWith(Env.NUMBER_PREFIX)) {
			localName = localName.substring(Env.NUMBER_PREFIX.length());
		}
		String type = atts.getValue("type");
		Object val = atts.getValue("value");

		// An item with a value attribute adds that string to the list. Otherwise its other
		// attributes form an Env, or an empty one if there are none, and that Env becomes current
		// so nested elements land inside it. The list is pushed so that endElement restores it as
		// currentList.
		if (localName.equals("item")) {
			// I <item> element
			if (currentList != null) {
				if (val != null) {
					currentList.add(val);
				}
				else {
					currentEnv = addAtts(null, atts);
					if (currentEnv == null) {
						currentEnv = new Env();
					}
					currentList.add(currentEnv);
				}
				envStack.push(currentList);
				currentList = null;
			}
			else {
				log.error("Not expecting list item at line "+locator.getLineNumber()+" column "+locator.getColumnNumber());
			}
		}
		else if(type != null) {
			// Type tag
			if (type.equals("list")) {
				// A <list> element
				currentList = new ArrayList();
				// For example, <liste type="list"> stores a new list under "liste" and pushes the
				// parent Env until the element ends.
				currentEnv.set(localName, currentList);
				envStack.push(currentEnv);
				currentEnv = null;
			}
			else if (type.equals("script")) {
				// A script, split into statements on ';'
				currentList = new ArrayList();
				currentEnv.set(localName, currentList);
				envStack.push(currentEnv);
				currentEnv = null;
				// This flag makes endElement split the text collected inside this element into
				// statements.
				script = true;
			}
		}
		else if(val != null) {
			// Value tag
			currentEnv.set(localName, val);
			// The parent is pushed even for a value-only element, so that its matching endElement
			// has an entry to pop.
			envStack.push(currentEnv);
			currentEnv = null;
		}
		else if(localName.equals("env")){
			// <env> element
			// This is a root element, we expect attributes in this case
			addAtts(currentEnv, atts);
		}
		else {
			// Real group tag
			Env newEnv = new Env();
			currentEnv.set(localName, newEnv);
			envStack.push(currentEnv);
			currentEnv = newEnv;
			addAtts(currentEnv, atts);
		}
	}

	private Env addAtts(Env env, Attributes atts) {
		int len = atts.getLength();
		for(int i = 0;i<len;i++) {
			String name = atts.getQName(i);
			// type and value are skipped because they select the element kind rather than being
			// data.
			if (!name.equals("type") && !name.equals("value")) {
				String value = atts.getValue(i);
				if (env == null) {
					env = new Env();
				}
				env.set(name, value);
			}
		}
		return env;
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(!localName.equals("env")){
			if(script) {
				// For example, the text "a=1; b=2;" adds "a=1" and "b=2", and the trailing empty
				// piece is dropped.
				parseScript(currentString.toString(), currentList);
			}
			Object o = envStack.pop();
			if(o instanceof Env) {
				currentEnv = (Env)o;
				currentList = null;
			}
			else {
				currentList = (ArrayList) o;
			}

			script = false;
		}
		// The buffer is cleared at every end tag, so a script only sees the text since the
		// previous end tag.
		currentString.delete(0, currentString.length());
	}

	private void parseScript(String script, ArrayList list) {
		StringTokenizer st = new StringTokenizer(script, ";");
		while(st.hasMoreTokens()) {
			String line = st.nextToken();
			line = trim(line);
			if(line.length() > 0) {
				list.add(line);
			}
		}
	}
	
	/* Trim spaces, tabs and unix-newlines */
	private String trim(String text) {
		
		int start = -1;
		int stop = -1;
		
		// Only space, tab and newline are trimmed, so "\t x \n" becomes "x". Text made only of
		// these characters returns "".
		for(int i = 0;i<text.length();i++) {
			char c = text.charAt(i);
			if(c == ' ' || c == '\n' || c == '\t') {
				continue;
			}
			start = i;
			break;
		}
		
		if(start == -1) {
			return "";
		}
		
		for(int i = text.length()-1;i>=start;i--) {
			char c = text.charAt(i);
			if(c == ' ' || c == '\n' || c == '\t') {
				continue;
			}
			stop = i;
			break;
		}
		
		return text.substring(start, stop + 1);
	}
}
