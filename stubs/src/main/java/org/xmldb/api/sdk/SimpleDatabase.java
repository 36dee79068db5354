/*
 * Stand-in for org.xmldb.api.sdk.SimpleDatabase of the XML:DB SDK (not served by any registry):
 * the base of a driver's Database, accepting the URIs "xmldb:<name>://..." and "<name>://...".
 */
package org.xmldb.api.sdk;

import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

/**
 * Base of an XML:DB Database; subclasses give the name and the collections.
 */
public abstract class SimpleDatabase extends SimpleConfigurable implements Database {

    /** Conformance level reported by the driver. */
    protected static String CONFORMANCE_LEVEL = "0";

    /**
     * Accepts a URI naming this database, with or without the "xmldb:" prefix.
     *
     * @param uri the URI to test
     * @return true if the URI names this database
     */
    public boolean acceptsURI(String uri) throws XMLDBException {
        String prefix = getName() + "://";
        return null != uri && (uri.startsWith(prefix) || uri.startsWith("xmldb:" + prefix));
    }

    public String getConformanceLevel() throws XMLDBException {
        return CONFORMANCE_LEVEL;
    }
}
