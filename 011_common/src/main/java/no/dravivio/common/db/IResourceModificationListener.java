package no.dravivio.common.db;

/**
 * Receives the creation, modification and deletion of resources. Listeners are kept in sorted
 * sets, so they must be comparable with each other: compareTo returns 0 for the same listener.
 */
public interface IResourceModificationListener extends Comparable {

    /**
     * Called when a resource was created, modified or deleted.
     *
     * @param event the change
     */
    void resourceModified(ResourceModificationEvent event);
}
