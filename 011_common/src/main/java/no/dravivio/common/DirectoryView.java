package no.dravivio.common;

import java.io.File;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;

/**
 * A view of the resources of a storage as directories and files.
 */
public interface DirectoryView extends ICleanUp {

    /**
     * @return the root directory
     */
    public ResourceDescriptor getRoot() throws CommunicationException, ApplicationException;

    /**
     * @param dir a directory
     * @return its resources and subdirectories
     */
    public ResourceDescriptor[] getResources(ResourceDescriptor dir) throws CommunicationException,
            ApplicationException;

    /**
     * @param dir a directory
     * @return its parent, or null for the root
     */
    public ResourceDescriptor getParentDirectory(ResourceDescriptor dir) throws CommunicationException,
            ApplicationException;

    /**
     * @param parent the directory to create in
     * @param dirName name of the new directory
     * @return the new directory
     */
    public ResourceDescriptor createDirectory(ResourceDescriptor parent, String dirName)
            throws CommunicationException, ApplicationException;

    /**
     * Stores a file in a directory under its own name.
     *
     * @param dir the directory
     * @param file the file
     * @return the stored resource
     */
    public ResourceDescriptor storeResource(ResourceDescriptor dir, File file) throws CommunicationException,
            ApplicationException;

    /**
     * @param resDescr a resource or directory
     * @param newName its new name
     * @return the renamed resource
     */
    public ResourceDescriptor renameResource(ResourceDescriptor resDescr, String newName)
            throws CommunicationException, ApplicationException;

    /**
     * @param resDescr a resource or directory to delete
     */
    public void deleteResource(ResourceDescriptor resDescr) throws CommunicationException, ApplicationException;

    /**
     * @param resDecrs resources or directories to delete
     */
    public void deleteResources(ResourceDescriptor[] resDecrs) throws CommunicationException,
            ApplicationException;
}
