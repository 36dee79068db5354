package no.dravivio.common.db.support;

import org.xmldb.api.base.Collection;

/**
 *
 * Interface that XML:DB collection specific caches must implement
 * for being recognized as such.
 */
public interface CollectionCache
        extends CacheAdminOperations {
    /**
     * Registers the XML:DB collection in the cache.
     *
     * @param c Collection to register.
     */
    void putCollection(Collection c);

    /**
     * Returns the XML:DB collection registered under the indicated name.
     *
     * @param name Name of an XML:DB collection.
     * @return The XML:DB collection indicated by the name argument; may be null if not found.
     */
    Collection getCollection(String name);

    /**
     * Removes the XML:DB collection registered under the indicated name.
     *
     * @param name Name of an XML:DB collection.
     */
    void removeCollection(String name);
} //interface CollectionCache
