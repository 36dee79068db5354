package no.dravivio.common.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Config entries by key, read from one config source. A container includes other containers
 * (its parents): a key it lacks is looked up there.
 *
 * @param <T> entry type
 */
public interface ConfigContainer<T> {

    /**
     * @return the id of the container, from its source name
     */
    public ContId getId();

    /**
     * @param key the key
     * @return the entry, resolved through the included containers; null when there is none
     */
    public T get(Object key);

    public boolean containsKey(Object key);

    /**
     * @return the keys, own ones first, then those of the included containers
     */
    public Set keySet();

    /**
     * @return the entries of {@link #keySet()}
     */
    public Collection<T> values();

    /**
     * @return iterator over {@link #values()}
     */
    public Iterator<T> iterator();

    /**
     * @return the containers this one includes, in include order
     */
    public Collection<ConfigContainer<T>> getIncluded();

    /**
     * @return the containers that include this one
     */
    public Collection<ConfigContainer<T>> getIncluding();

    /**
     * Loads the container if it is not loaded yet.
     */
    public void init();

    public void addConfigUpdateListener(ConfigUpdateListener listener);

    public void removeConfigUpdateListener(ConfigUpdateListener listener);
}
