package no.dravivio.common.db.support;

import org.xmldb.api.base.XMLDBException;

/**
 *
 * Optional interface which XML:DB collections may
 * implement to support last modified information modification and renaming.
 */
public interface ModificationProvider {
    /**
     * Returns the last modified for the indicated path.
     *
     * @param path Path to XML:DB resource within current storage.
     * @return The value of lastModified for the relevant resource.
     */
    long getResourceModification(String path) throws XMLDBException;

    /**
     * Sets the last modified value for the indicated path.
     *
     * @param path This is the resource name.
     * @param lastModified This is the lastModified value.
     */
    void setResourceModification(String path, long lastModified) throws XMLDBException;

    /**
     * Renames the entry (ie., resource) given by  path the given new name.
     */
    void renameResource(String path, String newPath) throws XMLDBException;

    /**
     * Renames the collection indicated by path to the given new name.
     */
    void renameCollection(String path, String newPath) throws XMLDBException;

} //interface ModificationProvider
