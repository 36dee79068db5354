package no.dravivio.common.config;

/**
 * Decides what a config container gives for a key, from its own entry and the containers it
 * includes.
 *
 * @param <T> entry type
 */
public interface ConfigEntityResolver<T> {

    /**
     * @param key the key
     * @param ent the container's own entry, or null
     * @param cont the container
     * @return the entry to give, or null
     */
    public T resolve(Object key, T ent, ConfigContainerImpl<T> cont);

    /**
     * @return a resolver of the same kind with no state, for another container
     */
    public ConfigEntityResolver<T> getInstance();
}
