package no.dravivio.common.db;

import no.dravivio.common.AxxIterator;

import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Interface specific to the PrioritizedCollection definition.
 */
public interface IPrioritizedCollection
	extends IResourceModificationProvider {

	/**
	 * @return int
	 */
	public int getPriority();

	/**
	 * @return String
	 */
	public String getStorageId();

    /**
	 * @param user String
	 * @param documentPath String
	 * @return long
	 * @throws XMLDBException
	 */
	public long getResourceModification(String user, String documentPath) throws XMLDBException;

    /**
	 * @param path String
	 * @param newName String
	 * @throws XMLDBException
	 */
	public void renameResource(String path, String newName) throws XMLDBException;

	/**
	 * @param path String
	 * @param newName String
	 * @throws XMLDBException
	 */
	public void renameCollection(String path, String newName) throws XMLDBException;

	/**
	 * @param user String
	 * @param path String
	 * @param secondsSinceEpoch long
	 * @throws XMLDBException
	 */
	public void setResourceModification(String user, String path, long secondsSinceEpoch) throws XMLDBException;

	/**
	 * @param user String
	 * @param documentPath String
	 * @return byte[]
	 */
	public byte[] getResourceDigest(String user, String documentPath);


    /**
     * Get the content of a resource from the database.
	 * @param user String
	 * @param path String
	 * @return Object
	 * @throws XMLDBException
	 */
	public Object getResourceContent(String user, String path) throws XMLDBException;

	/**
	 * @param user String
	 * @param path String
	 * @return String the resource type
	 */
	public String getResourceType(String user, String path) throws XMLDBException;

	/**
	 * @return boolean
	 */
	public boolean getCacheEnabled();

    /**
     * Set a binary item in the collection with the specified path.
     * @param user The user performing the action
     * @param path Defined as "CollectionName/ResourceName"
     * @param bytes The payload
     * @param overwrite If true, an existing resource will be overwritten
     * @throws XMLDBException
     */
    public void setBinaryResource(String user, String path, byte[] bytes, boolean overwrite) throws XMLDBException;
	/**
	 * @param user String
	 * @param path String
	 * @param xml String
	 * @throws XMLDBException
	 */
	public void setDocument(String user, String path, String xml, boolean overwrite) throws XMLDBException;
	/**
	 * @param user String
	 * @param path String
	 * @param doc Document
	 * @throws XMLDBException
	 */
	public void setDocument(String user, String path, Document doc, boolean overwrite) throws XMLDBException;


	/**
	 * @param path String
	 * @return Resource
	 * @throws XMLDBException
	 */
	public Resource createResource(String user, String path) throws XMLDBException;

	/**
	 * @return String
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public String getName()
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param path String
	 * @return Resource
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public org.xmldb.api.base.Resource getResource(String path)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return int
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public int getResourceCount()
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return boolean
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public boolean isOpen()
		throws XMLDBException;

	/**
	 * @param res Resource
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public void removeResource(Resource res)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param res Resource
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public void storeResource(org.xmldb.api.base.Resource res)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param res Resource
	 * @param overwrite boolean
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public void storeResource(org.xmldb.api.base.Resource res, boolean overwrite)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param user String
	 * @param query String
	 * @return AxxIterator
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public AxxIterator query(String user, String query)
		throws org.xmldb.api.base.XMLDBException;

    /**
	 * @param user String
	 * @param resourceName String
	 * @param query String
	 * @return AxxIterator
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public AxxIterator queryResource(String user, String resourceName, String query) throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param resourceName String
	 * @param originalObject Resource
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public void removeResource(String resourceName, Resource originalObject)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return Collection
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public Collection getCollection()
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return String[]
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public String[] listChildCollections()
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return String[]
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public String[] listResources(boolean recurse)
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @return String[]
	 * @throws org.xmldb.api.base.XMLDBException
	 */
	public String[] listResources()
		throws org.xmldb.api.base.XMLDBException;

	/**
	 * @param path
	 * @param object
	 * @param overwrite
	 */
	public void setObject(String path, Object object, boolean overwrite) throws XMLDBException;

}
