package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;

/**
 * The config manager service. Its properties name the config types and how they are read:
 * <pre>
 * &lt;property name="types" value="mbeans, constraints"/&gt;
 * &lt;property name="mbeans.loader" value="(ConfigLoader class)"/&gt;
 * &lt;property name="mbeans.container" value="(ConfigContainerImpl class, optional)"/&gt;
 * &lt;property name="mbeans.ext" value="xml"/&gt;  (optional, default xml)
 * &lt;property name="mbeans.optional" value="true"/&gt;  (optional, default false: see
 *     {@link ConfigTypeManagerImpl#setOptional(boolean)})
 * &lt;property name="useClassloader" value="false"/&gt;  (optional)
 * </pre>
 * The sources of type T are the files "&lt;id&gt;.T.&lt;ext&gt;" below the config root.
 */
public class ConfigManagerImpl extends DefaultBaseService implements ConfigManager {

    private static final Logger log = Logger.getLogger();

    private final Map typeManagers = new HashMap();
    private ConfigSourceFactory sourceFactory;

    public void init(Properties properties) {
        super.init(properties);
        Properties props = properties != null ? properties : new Properties();
        sourceFactory = new ConfigSourceFactory(props,
                Boolean.valueOf(props.getProperty("useClassloader", "false")).booleanValue());
        String types = props.getProperty("types", "");
        StringTokenizer st = new StringTokenizer(types, " ,;");
        while (st.hasMoreTokens()) {
            String type = st.nextToken();
            String loader = props.getProperty(type + ".loader");
            if (loader == null) {
                log.error("No loader given for config type " + type);
                continue;
            }
            ConfigTypeManager mgr = createTypeManager(type, props.getProperty(type + ".ext", "xml"), loader,
                    props.getProperty(type + ".container"));
            if (mgr instanceof ConfigTypeManagerImpl) {
                ((ConfigTypeManagerImpl) mgr).setOptional(Boolean.valueOf(props.getProperty(type + ".optional")).booleanValue());
            }
        }
    }

    /**
     * Adds a config type.
     *
     * @param type the type, e.g. "powerusage"
     * @param ext extension of its sources, e.g. "xml"
     * @param loaderClass class of its ConfigLoader, with a no-argument constructor
     * @param containerClass class of its containers, or null for ConfigContainerImpl
     * @return the type manager; null when the loader cannot be made
     */
    public synchronized ConfigTypeManager createTypeManager(String type, String ext, String loaderClass,
            String containerClass) {
        try {
            ConfigLoader loader = (ConfigLoader) Class.forName(loaderClass).newInstance();
            ConfigTypeManagerImpl mgr = new ConfigTypeManagerImpl(new SourceId(null, type, ext));
            mgr.setLoader(loader);
            mgr.setContainerClass(containerClass);
            mgr.setSourceFactory(getSourceFactory());
            typeManagers.put(type, mgr);
            if (log.isDebugEnabled()) {
                log.debug("Config type " + type + " read by " + loaderClass);
            }
            return mgr;
        } catch (Exception e) {
            log.error("Cannot make loader " + loaderClass + " of config type " + type, e);
            return null;
        }
    }

    public synchronized ConfigTypeManager getTypeManager(String type) {
        return (ConfigTypeManager) typeManagers.get(type);
    }

    public ConfigContainer getContainer(String type, String id, boolean create) {
        ConfigTypeManager mgr = getTypeManager(type);
        return mgr == null ? null : mgr.getContainer(id, create);
    }

    public synchronized ConfigSourceFactory getSourceFactory() {
        if (sourceFactory == null) {
            sourceFactory = new ConfigSourceFactory(getProperties(), false);
        }
        return sourceFactory;
    }
}
