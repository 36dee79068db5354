package no.dravivio.common;

/**
 * A class found by the {@link PluginManager} and kept in a {@link PluginContainer}.
 */
public interface IPlugin {

    /**
     * @return id under which the plugin is kept
     */
    public String getPluginId();

    /**
     * @return version of the plugin
     */
    public String getPluginVersion();

    /**
     * @return the owner classes the plugin binds to, or null for any owner
     */
    public Class[] getPluginBindings();

    /**
     * Called once after the container has created the plugin.
     */
    public void initPlugin();
}
