package no.dravivio.common.resource;

/**
 * Gives resources by kind and id.
 */
public interface IResourceManager {

    /**
     * @param type the kind of resource
     * @param id the resource id
     * @return the resource, or its kind's default
     */
    public Object getResource(String type, Object id);

    /**
     * @param type the kind of resource
     * @param id the resource id
     * @param value the new resource
     * @return true when it was stored
     */
    public boolean setResource(String type, Object id, Object value);

    /**
     * Drops what the resource kinds have cached.
     */
    public void flush();
}
