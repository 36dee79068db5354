package no.dravivio.common.db;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.XMLDBException;

/**
 * Access methods specific to the XmlDb XML:DB implementation.
 */
public interface IXmlDbAccess	extends IXmlPersistency {

	/**
     * Provide access to the collection object.
     * Ref: http://docs.xmldb.org/apidocs/xmldb-api/org/xmldb/api/base/Collection.html
     * @param collectionName the name of the collection to connect to, e.g. /db/someCollection
     * @return Collection
     * @throws org.xmldb.api.base.XMLDBException
     */
    public Collection getCollection(java.lang.String collectionName)
            throws org.xmldb.api.base.XMLDBException ;


    /**
     * Provide access to the base database object.
     * ref: http://docs.xmldb.org/apidocs/xmldb-api/org/xmldb/api/base/Database.html
     * @param jdbcUri The URI to connect to, e.g. xmldb:exist://localhost:8080/db
     * @return Database object
	 * @throws org.xmldb.api.base.XMLDBException
     */
    public Database getDatabaseByUri(java.lang.String jdbcUri)
            throws org.xmldb.api.base.XMLDBException ;

}
