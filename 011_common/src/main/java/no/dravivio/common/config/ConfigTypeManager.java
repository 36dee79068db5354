package no.dravivio.common.config;

import java.util.Set;

/**
 * The config containers of one type, e.g. all "&lt;id&gt;.mbeans.xml".
 */
public interface ConfigTypeManager {

    /**
     * @return the type, e.g. "mbeans"
     */
    public String getType();

    /**
     * @param id container id, e.g. "AXXEDGE" for "AXXEDGE.mbeans.xml"
     * @param create whether to make (and load) the container when it is not made yet
     * @return the container; null when not made and create is false
     */
    public ConfigContainer getContainer(String id, boolean create);

    /**
     * @param id container id
     * @return the container when it is made already, else null
     */
    public ConfigContainer getContainer(String id);

    /**
     * The container of an id and version: "&lt;id&gt;_&lt;version&gt;" when such a source exists,
     * otherwise that of the id alone.
     *
     * @param id container id
     * @param version version, or null
     * @param create whether to make the container when it is not made yet
     * @return the container; null when not made and create is false
     */
    public ConfigContainer getContainer(String id, String version, boolean create);

    /**
     * @return the containers of all sources of this type, made and loaded as needed
     */
    public Set getContainers();
}
