package no.dravivio.common.config;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;

/**
 * Makes and keeps the config containers of one type: one container per source, of the container
 * class given, filled by the type's loader.
 */
public class ConfigTypeManagerImpl implements ConfigTypeManager {

    private static final Logger log = Logger.getLogger();

    private final SourceId template;
    private String containerClass = ConfigContainerImpl.class.getName();
    private ConfigLoader loader;
    private ConfigSourceFactory factory;
    private boolean optional;
    /** Containers by source. */
    private final Map containers = new LinkedHashMap();

    /**
     * @param template type and extension of the sources, e.g. "mbeans.xml"
     */
    public ConfigTypeManagerImpl(SourceId template) {
        this.template = template;
    }

    public String getType() {
        return template.getType();
    }

    public SourceId getTemplate() {
        return template;
    }

    /**
     * @param containerClass class of the containers made; a ConfigContainerImpl with a public
     *            no-argument constructor
     */
    public void setContainerClass(String containerClass) {
        if (containerClass != null) {
            this.containerClass = containerClass;
        }
    }

    public void setLoader(ConfigLoader loader) {
        this.loader = loader;
    }

    public ConfigLoader getLoader() {
        return loader;
    }

    public void setSourceFactory(ConfigSourceFactory factory) {
        this.factory = factory;
    }

    /**
     * @param optional whether the sources of the type are optional: then an id without a source
     *            has no container (getContainer gives null, also when asked to create one), which
     *            callers take as "not configured"; otherwise it gets an empty container
     */
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * @param source a source
     * @return its container, or null when none is made
     */
    public synchronized ConfigContainer getContainer(ConfigSource source) {
        return (ConfigContainer) containers.get(source);
    }

    /**
     * Makes a container for a source; it is not added or loaded.
     *
     * @param source the source
     * @return the container
     */
    public ConfigContainerImpl createContainer(ConfigSource source) {
        try {
            ConfigContainerImpl cont = (ConfigContainerImpl) Class.forName(containerClass).newInstance();
            cont.setSource(source);
            cont.setManager(this);
            cont.setLoader(loader);
            return cont;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make config container " + containerClass + " for " + source, e);
        }
    }

    /**
     * @param cont a container made by {@link #createContainer(ConfigSource)}
     */
    public synchronized void add(ConfigContainerImpl cont) {
        containers.put(cont.getSource(), cont);
    }

    public ConfigContainer getContainer(String id) {
        return getContainer(id, false);
    }

    public ConfigContainer getContainer(String id, boolean create) {
        return getContainer(findSource(new SourceId(template, id)), create);
    }

    public ConfigContainer getContainer(String id, String version, boolean create) {
        if (version != null && factory != null) {
            ConfigSource versioned = factory.getSource(new SourceId(template, id + "_" + version));
            if (versioned != null && versioned.exists()) {
                return getContainer(versioned, create);
            }
        }
        return getContainer(id, create);
    }

    public Set getContainers() {
        Set result = new LinkedHashSet();
        if (factory != null) {
            for (Iterator i = factory.getSourceIds(template).iterator(); i.hasNext();) {
                SourceId sid = (SourceId) i.next();
                result.add(getContainer(findSource(sid), true));
            }
        }
        synchronized (this) {
            result.addAll(containers.values());
        }
        return result;
    }

    private ConfigContainer getContainer(ConfigSource source, boolean create) {
        ConfigContainerImpl cont;
        synchronized (this) {
            cont = (ConfigContainerImpl) containers.get(source);
            if (cont == null && create && !(optional && !source.exists())) {
                cont = createContainer(source);
                add(cont);
            }
        }
        if (cont != null) {
            cont.init();
        }
        return cont;
    }

    /**
     * @return the source of the name; a missing file in the config root when there is none, so
     *         the container of a missing source is empty (none when the type is optional)
     */
    private ConfigSource findSource(SourceId sid) {
        ConfigSource source = factory != null ? factory.getSource(sid) : null;
        if (source == null) {
            File dir = factory != null ? factory.getRootDir() : new File(no.dravivio.common.Globals.configRoot);
            if (log.isDebugEnabled()) {
                log.debug("No config source " + sid + " below " + dir);
            }
            source = new FileConfigSource(new File(dir, sid.getFullName()), factory);
        }
        return source;
    }

    public String toString() {
        return "ConfigTypeManager[" + template + "]";
    }
}
