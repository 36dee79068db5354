/*
 * Stand-in for org.xmldb.api.sdk.SimpleConfigurable of the XML:DB SDK (not served by any
 * registry): a Configurable that keeps its properties in a java.util.Properties.
 */
package org.xmldb.api.sdk;

import java.util.Properties;

import org.xmldb.api.base.Configurable;
import org.xmldb.api.base.XMLDBException;

/**
 * Configurable backed by a Properties table.
 */
public abstract class SimpleConfigurable implements Configurable {

    /** The properties of this object. */
    protected Properties properties = new Properties();

    public String getProperty(String name) throws XMLDBException {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) throws XMLDBException {
        properties.setProperty(name, value);
    }
}
