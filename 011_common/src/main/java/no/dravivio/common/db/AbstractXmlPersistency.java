/*
 * Supplies convenience overloads of IXmlPersistency on top of a few core operations that concrete
 * subclasses must implement. String-returning query variants run the matching query and turn the
 * result into text through XmlHelper. Setter overloads forward to their four-argument forms with
 * true as the last argument. Typed attribute getters read getResourceAttributeString and parse it,
 * converting a parse failure into an XMLDBException.
 */
package no.dravivio.common.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.db.support.XmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;

public abstract class AbstractXmlPersistency implements IXmlPersistency {

    //----------------------------------------------------------------------------------------------------
    public String domToString(Node node) {
        return XmlHelper.domToString(node);
    }

    //----------------------------------------------------------------------------------------------------
    public String queryAsString(String storageId, String query) throws XMLDBException {
        // Runs query for an AxxIterator and serializes all of its items into one string with
        // XmlHelper.
        String rc = null;
        AxxIterator ait = query(storageId, query);
        rc = XmlHelper.iteratorToString(ait);
        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public String queryXmlDbAsString(String storageId, String query) throws XMLDBException {
        // Same as queryAsString, but over the ResourceSet returned by queryXmlDb.
        String rc = null;
        ResourceSet rs = queryXmlDb(storageId, query);
        rc = XmlHelper.resourceSetToString(rs);
        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public String queryXmlDbResourceAsString(String storageId, String resource, String query) throws XMLDBException {
        // Limits the query to one named resource in the storage before serializing the
        // ResourceSet.
        String rc = null;
        ResourceSet rs = queryXmlDbResource(storageId, resource, query);
        rc = XmlHelper.resourceSetToString(rs);
        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public String queryResourceAsString(String storageId, String resource, String xpath) throws XMLDBException {
        // The xpath is applied to a single resource, and the iterator it returns is serialized
        // like the one in queryAsString.
        String rc = null;
        AxxIterator ait = queryResource(storageId, resource, xpath);
        rc = XmlHelper.iteratorToString(ait);
        return rc;
    }

    //====================================================================================================
    // The following methods just wrap the methods with more operations.
    //====================================================================================================
    //----------------------------------------------------------------------------------------------------
    public void setBinaryResource(String storageId, String path, BinaryResource item) throws XMLDBException {
        // Each overload in this group differs only in the item type, and Java picks the
        // four-argument target by the item's static type.
        setBinaryResource(storageId, path, item, true);
    }

    //----------------------------------------------------------------------------------------------------
    public void setBinaryResource(String storageId, String path, InputStream item) throws XMLDBException {
        setBinaryResource(storageId, path, item, true);
    }

    //----------------------------------------------------------------------------------------------------
    public void setBinaryResource(String storageId, String path, Serializable item) throws XMLDBException, IOException {
        setBinaryResource(storageId, path, item, true);
    }

    //----------------------------------------------------------------------------------------------------
    public void setDocument(String storageId, String path, Document doc) throws XMLDBException {
        setDocument(storageId, path, doc, true);
    }

    //----------------------------------------------------------------------------------------------------
    public void setDocument(String storageId, String path, String xml) throws XMLDBException {
        setDocument(storageId, path, xml, true);
    }

    //----------------------------------------------------------------------------------------------------
    public void setResource(String storageId, String path, Resource resource) throws XMLDBException {
        setResource(storageId, path, resource, true);
    }

    //----------------------------------------------------------------------------------------------------
    public Datasource getDatasource(String n) throws XMLDBException {
        // Returns null for every name here; a subclass can override it to expose real data
        // sources.
        return null;
    }

    //----------------------------------------------------------------------------------------------------
    public void setBinaryResource(String storageId, String path, byte[] item) throws XMLDBException {
        setBinaryResource(storageId, path, item, true);
    }

    //----------------------------------------------------------------------------------------------------
    public int getResourceAttributeInt(String storageId, String xpath) throws XMLDBException {
        // The -666 start value is never returned, because the parse either succeeds or throws. For
        // example "42" gives 42, while "4.2" or "" is logged as a warning and rethrown as an
        // XMLDBException with code 1. The original exception is not attached to it.
        int rc = -666;
        String tmp = getResourceAttributeString(storageId, xpath);
        try {
            rc = Integer.parseInt(tmp);
        } catch (NumberFormatException e) {
            Storage.accessCat.warn("When parsing string to integer.", e);
            throw new XMLDBException(1, "No an integer: [" + storageId + "]" + xpath);
        }

        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public double getResourceAttributeDouble(String storageId, String xpath) throws XMLDBException {
        // "1e3" gives 1000.0. Text that does not parse is logged and reported as an XMLDBException
        // with code 1.
        double rc = -666.0;
        String tmp = getResourceAttributeString(storageId, xpath);
        try {
            rc = Double.parseDouble(tmp);
        } catch (NumberFormatException e) {
            Storage.accessCat.warn("When parsing string to double.", e);
            throw new XMLDBException(1, "No a double: [" + storageId + "]" + xpath);
        }

        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public byte getResourceAttributeByte(String storageId, String xpath) throws XMLDBException {
        // Accepts only -128 to 127, so "200" fails the parse and becomes an XMLDBException just
        // like non-numeric text.
        byte rc = 0;
        String tmp = getResourceAttributeString(storageId, xpath);
        try {
            rc = Byte.parseByte(tmp);
        } catch (NumberFormatException e) {
            Storage.accessCat.warn("When parsing string to byte.", e);
            throw new XMLDBException(1, "No a byte: [" + storageId + "]" + xpath);
        }

        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public byte[] getResourceAttributeBytes(String storageId, String xpath) throws XMLDBException {
        byte[] rc = null;
        String tmp = getResourceAttributeString(storageId, xpath);
        // The text is not parsed: its characters are encoded with the platform default charset, so
        // "AB" gives two bytes.
        rc = tmp.getBytes();
        return rc;
    }

    //----------------------------------------------------------------------------------------------------
    public void setBinaryResource(String storageId, String path, Object object) throws XMLDBException {
        // A byte[] whose static type is Object goes through this overload and not the byte[] one.
        setBinaryResource(storageId, path, object, true);
    }
}
