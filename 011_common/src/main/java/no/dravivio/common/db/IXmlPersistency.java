/*
 * Declares the storage contract that Datasource implements: typed reads of documents, resources
 * and single attribute values found by XPath, and writes of XML text, DOM documents, binary data
 * and objects to a path. Most writes come in pairs, with and without an overwrite flag.
 * getDatasource gives access to a named Datasource.
 */
package no.dravivio.common.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;

/**
 * Read and write access to documents, binary resources and attributes, in addition to
 * the queries of {@link IXmlQuery}.
 */
public interface IXmlPersistency extends IXmlQuery {

	public Document getDocument(String storageId, String resourceName) throws XMLDBException;
	/**
	 * In Datasource the XPath must select an attribute; the value from the first result is
	 * returned, and an empty result gives null.
	 */
	public String getResourceAttributeString(String storageId, String xpathQuery) throws XMLDBException;
	public int getResourceAttributeInt(String storageId, String xpathQuery) throws XMLDBException;
	public double getResourceAttributeDouble(String storageId, String xpathQuery) throws XMLDBException;
	public byte getResourceAttributeByte(String storageId, String xpathQuery) throws XMLDBException;
	public byte[] getResourceAttributeBytes(String storageId, String xpathQuery) throws XMLDBException;
	public String domToString(Node doc);

	public Resource getResource(String storageId, String resourceName) throws XMLDBException;
	/**
	 * In Datasource a null resource removes the path, subject to the same overwrite check as a
	 * store.
	 */
	public void setResource(String storageId, String path, Resource resource, boolean overwrite) throws XMLDBException;
	public void setResource(String storageId, String path, Resource resource) throws XMLDBException;
	public void setDocument(String storageId, String path, Document doc) throws XMLDBException;
	public void setDocument(String storageId, String path, Document doc, boolean overwrite) throws XMLDBException;
	public void setDocument(String storageId, String path, String xml) throws XMLDBException;
	public void setDocument(String storageId, String path, String xml, boolean overwrite) throws XMLDBException;
	/**
	 * Datasource stores the item's Java serialization as bytes in its root collection.
	 */
	public void setBinaryResource(String storageId, String path, java.io.Serializable item) throws XMLDBException, IOException;
	public void setBinaryResource(String storageId, String path, java.io.Serializable item, boolean overwrite) throws XMLDBException, IOException;
	public void setBinaryResource(String storageId, String path, Object item) throws XMLDBException ;
	/**
	 * Datasource writes to its root collection and then to that root's trailing collection.
	 */
	public void setBinaryResource(String storageId, String path, Object item, boolean overwrite) throws XMLDBException ;
	public void setBinaryResource(String storageId, String path, BinaryResource item) throws XMLDBException ;
	public void setBinaryResource(String storageId, String path, BinaryResource item, boolean overwrite) throws XMLDBException ;
	public void setBinaryResource(String storageId, String path, InputStream item) throws XMLDBException;
	public void setBinaryResource(String storageId, String path, InputStream item, boolean overwrite) throws XMLDBException;
	public BinaryResource getBinaryResource(String storageId, String resource) throws XMLDBException;
	public void setBinaryResource(String storageId, String path, byte[] item, boolean overwrite) throws XMLDBException;
	public void setBinaryResource(String storageId, String path, byte[] item) throws XMLDBException;

    /**
     * Datasource ignores storageId and returns all of its connections, root first.
     */
    public List getCollectionsForStorage(String storageId) throws XMLDBException;

    Datasource getDatasource(String name) throws XMLDBException;
}
