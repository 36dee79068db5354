/*
 * Stand-in for org.xmldb.api.sdk.modules.SimpleXPathQueryService of the XML:DB SDK (not served
 * by any registry): the base of an XPath query service, keeping its collection and namespaces.
 */
package org.xmldb.api.sdk.modules;

import java.util.HashMap;
import java.util.Map;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;
import org.xmldb.api.sdk.SimpleConfigurable;

/**
 * Base of an XPath query service; subclasses run the queries.
 */
public abstract class SimpleXPathQueryService extends SimpleConfigurable implements XPathQueryService {

    /** The collection queried. */
    protected Collection collection;

    /** Namespace URIs by prefix. */
    protected Map namespaces = new HashMap();

    public String getName() throws XMLDBException {
        return "XPathQueryService";
    }

    public String getVersion() throws XMLDBException {
        return "1.0";
    }

    public void setCollection(Collection col) throws XMLDBException {
        collection = col;
    }

    public void setNamespace(String prefix, String uri) throws XMLDBException {
        namespaces.put(prefix, uri);
    }

    public String getNamespace(String prefix) throws XMLDBException {
        return (String) namespaces.get(prefix);
    }

    public void removeNamespace(String prefix) throws XMLDBException {
        namespaces.remove(prefix);
    }

    public void clearNamespaces() throws XMLDBException {
        namespaces.clear();
    }
}
