package no.dravivio.common.resource;

/**
 * A kind of resource (images, menus, templates) held by the {@link ResourceService}.
 */
public interface IResource {

    /**
     * @param id the resource id
     * @param returnDefault whether to give the default resource when there is none of that id
     * @return the resource, or null
     */
    public Object getResource(Object id, boolean returnDefault);

    /**
     * @param id the resource id
     * @param resource the new resource
     * @return true when it was stored
     */
    public boolean setResource(Object id, Object resource);

    /**
     * Drops what is cached, so resources are read again.
     */
    public void flush();

    /**
     * @return the id this kind of resource is known by
     */
    public String getPluginId();
}
