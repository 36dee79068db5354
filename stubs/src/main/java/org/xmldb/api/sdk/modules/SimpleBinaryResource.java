/*
 * Stand-in for org.xmldb.api.sdk.modules.SimpleBinaryResource of the XML:DB SDK (not served by
 * any registry): a binary resource holding its content in memory.
 */
package org.xmldb.api.sdk.modules;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;

/**
 * Binary resource with an id, a parent collection and in-memory content.
 */
public class SimpleBinaryResource implements BinaryResource {

    private final Collection parent;
    private final String id;
    private Object content;

    /**
     * @param parent the collection holding the resource (may be null)
     * @param id the resource id
     */
    public SimpleBinaryResource(Collection parent, String id) {
        this.parent = parent;
        this.id = id;
    }

    public Collection getParentCollection() throws XMLDBException {
        return parent;
    }

    public String getId() throws XMLDBException {
        return id;
    }

    public String getResourceType() throws XMLDBException {
        return RESOURCE_TYPE;
    }

    public Object getContent() throws XMLDBException {
        return content;
    }

    public void setContent(Object value) throws XMLDBException {
        content = value;
    }
}
