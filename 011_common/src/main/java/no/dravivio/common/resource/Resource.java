package no.dravivio.common.resource;

import java.util.HashMap;

/**
 * Base of the resource kinds: a cache of resources by id.
 */
public abstract class Resource implements IResource {

    /** Resources read so far, by id. */
    protected HashMap resources = new HashMap();

    /**
     * Stores a resource in the cache.
     */
    public boolean setResource(Object id, Object resource) {
        resources.put(id, resource);
        return true;
    }

    /**
     * Empties the cache.
     */
    public void flush() {
        resources.clear();
    }
}
