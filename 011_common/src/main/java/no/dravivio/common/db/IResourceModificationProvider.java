package no.dravivio.common.db;

/**
 * Source of resource modification events.
 */
public interface IResourceModificationProvider {

    /**
     * Adds a listener that is told of every resource change.
     *
     * @param l the listener
     */
    void addResourceModificationListener(IResourceModificationListener l);

    /**
     * Removes a listener; nothing happens if it is not registered.
     *
     * @param l the listener
     */
    void removeResourceModificationListener(IResourceModificationListener l);
}
