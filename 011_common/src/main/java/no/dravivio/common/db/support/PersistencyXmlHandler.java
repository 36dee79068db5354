/*
 * Builds a map of Datasource objects, keyed by name, from a SAX parse of a configuration document
 * made of data-sources, data-source, connection, cache-policy and property elements. startElement
 * and endElement turn each local name into an index with interpretTag and dispatch to a private
 * handler. Nesting is tracked only through the theSources, currentDatasource and connectionInfo
 * fields; each handler checks which of them are set. A connection's attributes, properties and
 * cache policy gather in a Hashtable that gets defaults merged in at its end tag and is then
 * handed to the open datasource, which is stored at its own end tag. Callers set default
 * properties before parsing, read getDatasources afterwards, and call cleanUp to reset.
 */
package no.dravivio.common.db.support;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.db.Datasource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** Class for handling the oucome of the parsing of a persistent connection XML document.
 *
 */
public class PersistencyXmlHandler implements ContentHandler, ICleanUp {
    /**
     * Datasources by name; null until the data-sources start tag, so non-null also means the root
     * was seen, and a later data-source with the same name replaces the earlier one.
     */
    private Map theSources=null;
    /**
     * The data-source whose element is open; set in startDatasource and cleared in endDatasource.
     */
    private Datasource currentDatasource=null;
    /**
     * Entries of the open connection element; null outside one, which is how startCachePolicy and
     * startProperty test their nesting.
     */
    private Hashtable connectionInfo=null;
    private Logger theCat = Logger.getLogger("common.db.fw.xml");
    /**
     * Each constant is the index of its element name in tags, so the result of interpretTag can be
     * switched on directly.
     */
    private static final int DATASOURCES=0;
    private static final int DATASOURCE=1;
    private static final int CONNECTION=2;
    private static final int CACHEPOLICY=3;
    private static final int PROPERTY=4;
    private static final String[] tags={
        "data-sources",
        "data-source",
        "connection",
        "cache-policy",
        "property"
    };
    /**
     * Defaults merged into every connection; must be set through setDefaultProperties before a
     * closing connection tag is parsed, because insertDefaults iterates it without a null check.
     */
    private Properties defProps;


    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    /**
     * A second data-sources tag fails the parse instead of replacing the map already collected.
     */
    private void startDatasources() throws SAXException {
        if(null==theSources) {
            theSources=new HashMap();
        }
        else {
            throw new SAXException("XML config cannot include more than one '"+
                    tags[DATASOURCES]+"' tag.");
        }
    }

    private void startDatasource(Attributes atts) throws SAXException {
        // A data-source still open when the next one starts is stored first, so it is not lost
        // when currentDatasource is replaced.
        if(null!=currentDatasource) {
            theSources.put(currentDatasource.getName(), currentDatasource);
        }

        String name=atts.getValue("name");
        if(null!=name) {
            currentDatasource=new Datasource(name);
            String descr=atts.getValue("description");
            if(descr!=null) {
                currentDatasource.setDescription(descr);
            }
        }
        else {
            throw new SAXException(
                    "'"+tags[DATASOURCE]+"' missing attribute "+"'name'");
        }
    }

    private void endDatasource() throws SAXException {
        if(null!=currentDatasource) {
            // A data-source outside data-sources is caught only here at its end tag, since
            // startDatasource does not look for the root map.
            if(null==theSources) {
                throw new SAXException("Tag '"+tags[DATASOURCE]+"' must be "+
                        "enclosed by a '"+tags[DATASOURCES]+"' tag.");
            }
            // setChain runs once per data-source, after endConnection has added all of its
            // connections, and before the datasource goes into the map.
            currentDatasource.setChain();
            theSources.put(currentDatasource.getName(), currentDatasource);

            currentDatasource=null;
        }
        else {
            throw new SAXException("No <"+tags[DATASOURCE]+"> tag to close.");
        }
    }

    private void startConnection(Attributes atts) throws SAXException {
        if(null!=currentDatasource) {
            // A fresh table per connection: uri and class are mandatory, while priority and alias
            // are copied only when present, all as strings.
            connectionInfo=new Hashtable();

            String uri = atts.getValue("uri");
            if(null==uri) {
                throw new SAXException("<"+tags[CONNECTION]+"> missing 'uri' attribute.");
            }

            String clazz = atts.getValue("class");
            if(null==clazz) {
                throw new SAXException("<"+tags[CONNECTION]+"> missing 'class' attribute.");
            }

            connectionInfo.put("uri", uri);
            connectionInfo.put("class", clazz);

            String pri = atts.getValue("priority");
            if(null!=pri) {
                connectionInfo.put("priority", pri);
            }

            String alias = atts.getValue("alias");
            if(null!=alias) {
                connectionInfo.put("alias", alias);
            }
        }
        else {
            throw new SAXException("Tag '"+tags[CONNECTION]+"' must be "+
                    " enclosed by a '"+tags[DATASOURCE]+"' tag.");
        }
    }

    private void endConnection() throws SAXException {
        if(null!=connectionInfo) {
            if(null!=currentDatasource) {
                // Defaults are applied only now, so they cannot override properties read inside
                // the element; nulling connectionInfo afterwards makes a later cache-policy or
                // property outside a connection be rejected.
                insertDefaults(connectionInfo, defProps);
                currentDatasource.setConnectionInfo(connectionInfo);

                connectionInfo=null;
            }
            else {
                throw new SAXException("<"+tags[CONNECTION]+"> must be enclosed "+
                        "by a <"+tags[DATASOURCE]+"> tag.");
            }
        }
        else {
            throw new SAXException("No <"+tags[CONNECTION]+"> tag to close.");
        }
    }

    /**
     * Adds only keys the receiver lacks; with defaults {priority=1, timeout=30} and a connection
     * holding priority=5, the result keeps priority=5 and gains timeout=30.
     */
    private void insertDefaults(final Hashtable receiver, Properties def) {
        Iterator it=def.keySet().iterator();
        while(it.hasNext()) {
            String k=(String)it.next();
            if(!receiver.containsKey(k)) {
                receiver.put(k, def.get(k));
            }
        }
    }

    private void startCachePolicy(Attributes atts) throws SAXException {
        // For <cache-policy writeBackPolicy="x"/> the nested table becomes {writeBackPolicy=x,
        // mirrorPolicy=never, enabled=true}.
        if(null!=connectionInfo) {
            Hashtable cachepolicy = new Hashtable();

            String policy = atts.getValue("writeBackPolicy");
            if(null!=policy) {
                cachepolicy.put("writeBackPolicy", policy);
            }
            else {
                throw new SAXException("writeBackPolicy is mandatory for tag <"+
                        tags[CACHEPOLICY]+">.");
            }

            policy = atts.getValue("mirrorPolicy");
            if(null == policy) {
                policy = "never";
            }
            cachepolicy.put("mirrorPolicy", policy);

            String on = atts.getValue("enabled");
            if(null == on) {
                on = "true";
            }
            cachepolicy.put("enabled", on);


            // All other attributes are copied as well, so an explicit mirrorPolicy is written
            // again with the same value and any unknown attribute is passed on unchanged.
            for(int i = 0; i < atts.getLength(); i++) {
                String attName = atts.getLocalName(i);

                if(!"enabled".equals(attName) &&
                   !"writeBackPolicy".equals(attName)) {
                    String attVal = atts.getValue(attName);

                    // new attribute
                    cachepolicy.put(attName, attVal);
                }
            }

            // The policy is stored as a nested Hashtable under the key cache-policy, beside the
            // plain string entries.
            connectionInfo.put("cache-policy", cachepolicy);
        }
        else {
            throw new SAXException("<"+tags[CACHEPOLICY]+"> must be enclosed by "+
                    "a <"+tags[CONNECTION]+"> tag.");
        }
    }

    private void startProperty(Attributes atts) throws SAXException {
        // A bad property is only logged and skipped, and parsing goes on; a valid one may
        // overwrite uri, class or any earlier entry with the same name.
        if(null!=connectionInfo) {

            String pname = atts.getValue("name");
            String pvalue = atts.getValue("value");

            if(null==pname) {
                theCat.warn("Ignoring property tag - propery has no 'name'.");
            }
            if(null==pvalue) {
                theCat.warn("Ignoring property tag - property has no 'value'.");
            }

            if(null!=pname && null!=pvalue) {
                connectionInfo.put(pname, pvalue);
            }
        }
        else {
            theCat.warn("Ignoring property tag - enclosing tag does not support it.");
        }
    }

    public void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) throws SAXException {
        // Unknown tags are logged and skipped, so they never abort the parse.
        switch(interpretTag(localName)) {
            case DATASOURCES:
                startDatasources();
                break;
            case DATASOURCE:
                startDatasource(atts);
                break;
            case CONNECTION:
                startConnection(atts);
                break;
            case CACHEPOLICY:
                startCachePolicy(atts);
                break;
            case PROPERTY:
                startProperty(atts);
                break;
            default:
                theCat.warn("Ignoring unknown tag '"+localName+"'");
        }
    }

    /**
     * Linear search that stops at the first exact, case-sensitive match: "connection" gives 2, and
     * a name not in tags gives -1, which lands in the default branch.
     */
    private int interpretTag(String localName) {
        int rc=-1;

        for(int i=0; i<tags.length && 0>rc; i++) {
            if(tags[i].equals(localName)) {
                rc=i;
            }
        }

        return rc;
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // cache-policy and property store everything at their start tag and data-sources needs no
        // closing work, so only data-source and connection act here.
        switch(interpretTag(localName)) {
            case DATASOURCES:
                break;
            case DATASOURCE:
                endDatasource();
                break;
            case CONNECTION:
                endConnection();
                break;
            case CACHEPOLICY:
                break;
            case PROPERTY:
                break;
            default:
                theCat.warn("Ignoring unknown end-tag '"+localName+"'");
        }
    }

    /**
     * Returns the live map; null before a data-sources tag is parsed or after cleanUp.
     */
    public Map getDatasources() {
        return theSources;
    }

    /**
     * connectionInfo is cleared only while a connection is still open; after endConnection the
     * field is already null, so a table handed to a datasource is left intact. Nulling theSources
     * lets the handler accept a new data-sources root.
     */
    public void cleanUp() {
        if(null!=connectionInfo) {
            connectionInfo.clear();
            connectionInfo=null;
        }

        currentDatasource = null;
        theSources=null;
    }

    public void setDefaultProperties(Properties props) {
        defProps=props;
    }
}
