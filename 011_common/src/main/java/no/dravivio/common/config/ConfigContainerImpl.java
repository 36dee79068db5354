package no.dravivio.common.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;

/**
 * Config container read by a {@link ConfigLoader} from a {@link ConfigSource}. It is loaded on
 * first use and reloaded when its source changes; its listeners hear of each reload. What a key
 * gives is decided by its {@link ConfigEntityResolver}; by default the container's own entry, or
 * else the entry of the first included container that has one.
 *
 * @param <T> entry type
 */
public class ConfigContainerImpl<T> implements ConfigContainer<T> {

    private static final Logger log = Logger.getLogger();

    private final Map<Object, T> entries = new LinkedHashMap<Object, T>();
    private final List<ConfigContainer<T>> included = new ArrayList<ConfigContainer<T>>();
    private final List<ConfigContainer<T>> including = new ArrayList<ConfigContainer<T>>();
    private final List<ConfigUpdateListener> updateListeners = new ArrayList<ConfigUpdateListener>();

    private ConfigSource source;
    private ConfigTypeManagerImpl manager;
    private ConfigLoader loader;
    private ConfigEntityResolver<T> entityResolver = new IncludeResolver<T>();
    private boolean initialized = false;
    private boolean initializing = false;

    /** Reloads the container when its source changes. */
    private final ConfigSourceListener sourceListener = new ConfigSourceListener() {
        public void configSourceUpdate(ConfigSourceEvent evt) {
            reload();
        }
    };

    public ConfigContainerImpl() {
    }

    /**
     * @return id of the container: the id part of its source name; null without a source
     */
    public ContId getId() {
        return source == null ? null : new ContId(source.getId().getId());
    }

    public ConfigSource getSource() {
        return source;
    }

    /**
     * @param source the source to read; its changes reload this container
     */
    public void setSource(ConfigSource source) {
        if (this.source != null) {
            this.source.removeConfigSourceListener(sourceListener);
        }
        this.source = source;
        if (source != null) {
            source.addConfigSourceListener(sourceListener);
        }
    }

    public ConfigTypeManagerImpl getManager() {
        return manager;
    }

    public void setManager(ConfigTypeManagerImpl manager) {
        this.manager = manager;
    }

    public ConfigLoader getLoader() {
        return loader;
    }

    public void setLoader(ConfigLoader loader) {
        this.loader = loader;
    }

    public ConfigEntityResolver<T> getEntityResolver() {
        return entityResolver;
    }

    public void setEntityResolver(ConfigEntityResolver<T> entityResolver) {
        this.entityResolver = entityResolver;
    }

    /**
     * Loads the container from its source if it is not loaded yet.
     */
    public void init() {
        ensureInitialized();
    }

    /**
     * Loads the container if needed.
     *
     * @return true when loaded; false while the load is still running (a call from inside it)
     */
    protected synchronized boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        if (initializing) {
            return false;
        }
        initializing = true;
        try {
            if (loader != null && source != null) {
                loader.load(this, source);
            }
        } catch (IOException e) {
            log.error("Failed loading config " + source, e);
        } finally {
            initializing = false;
            initialized = true;
        }
        return true;
    }

    /**
     * @return true while the loader fills the container
     */
    public synchronized boolean isInitializing() {
        return initializing;
    }

    /**
     * Empties the container and forgets its includes; the next use loads it again.
     */
    public synchronized void clear() {
        entries.clear();
        for (Iterator<ConfigContainer<T>> i = included.iterator(); i.hasNext();) {
            ConfigContainer<T> parent = i.next();
            if (parent instanceof ConfigContainerImpl) {
                ((ConfigContainerImpl<T>) parent).including.remove(this);
            }
        }
        included.clear();
        if (entityResolver != null) {
            entityResolver = entityResolver.getInstance();
        }
        initialized = false;
    }

    /**
     * Loads the container again and tells the listeners. A container filled without a loader
     * (by its maker) is left as it is.
     */
    public void reload() {
        if (loader == null) {
            return;
        }
        log.info("Reloading config " + source);
        clear();
        ensureInitialized();
        List<ConfigUpdateListener> copy;
        synchronized (this) {
            copy = new ArrayList<ConfigUpdateListener>(updateListeners);
        }
        ConfigUpdateEvent evt = new ConfigUpdateEvent(this);
        for (Iterator<ConfigUpdateListener> i = copy.iterator(); i.hasNext();) {
            try {
                i.next().configUpdated(evt);
            } catch (RuntimeException e) {
                log.error("Config update listener failed for " + source, e);
            }
        }
    }

    /**
     * Adds an entry; replaces an entry of the same key.
     *
     * @param id the key
     * @param value the entry
     */
    public synchronized void add(Object id, Object value) {
        entries.put(id, (T) value);
    }

    /**
     * @param id the key
     * @return the removed own entry, or null
     */
    public synchronized T remove(Object id) {
        return entries.remove(id);
    }

    public T get(Object key) {
        ensureInitialized();
        T own;
        synchronized (this) {
            own = entries.get(key);
        }
        return entityResolver != null ? entityResolver.resolve(key, own, this) : own;
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Set keySet() {
        ensureInitialized();
        Set keys;
        synchronized (this) {
            keys = new LinkedHashSet(entries.keySet());
        }
        for (Iterator<ConfigContainer<T>> i = getIncluded().iterator(); i.hasNext();) {
            keys.addAll(i.next().keySet());
        }
        return keys;
    }

    public Collection<T> values() {
        List<T> result = new ArrayList<T>();
        for (Iterator i = keySet().iterator(); i.hasNext();) {
            T value = get(i.next());
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    public Iterator<T> iterator() {
        return values().iterator();
    }

    /**
     * @param parent a container this one includes
     */
    public synchronized void addParent(ConfigContainerImpl<T> parent) {
        if (parent != this && !included.contains(parent)) {
            included.add(parent);
            synchronized (parent) {
                if (!parent.including.contains(this)) {
                    parent.including.add(this);
                }
            }
        }
    }

    public synchronized Collection<ConfigContainer<T>> getIncluded() {
        return new ArrayList<ConfigContainer<T>>(included);
    }

    public synchronized Collection<ConfigContainer<T>> getIncluding() {
        return new ArrayList<ConfigContainer<T>>(including);
    }

    public synchronized void addConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.add(listener);
    }

    public synchronized void removeConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.remove(listener);
    }

    public String toString() {
        return getClass().getName() + "[" + source + "]";
    }

    /**
     * Default resolver: the own entry, or else the entry of the first included container that has
     * one.
     */
    private static class IncludeResolver<T> implements ConfigEntityResolver<T> {

        public T resolve(Object key, T ent, ConfigContainerImpl<T> cont) {
            if (ent != null) {
                return ent;
            }
            for (Iterator<ConfigContainer<T>> i = cont.getIncluded().iterator(); i.hasNext();) {
                T found = i.next().get(key);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        public ConfigEntityResolver<T> getInstance() {
            return this;
        }
    }
}
