/*
 * Adapts the XML:DB service interface so that raw SQL strings are passed straight to a relational
 * backend collection. setCollection must be called first and must receive a CollectionImpl. query
 * then delegates to that collection, which returns its result set.
 */
package no.dravivio.common.db.xmldb.rdbms.modules;

import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.sdk.SimpleConfigurable;

/**
 * A {@link org.xmldb.api.base.Service} implementation allowing custom SQL
 * queries to the database.
 */
public class SqlQueryServiceImpl extends SimpleConfigurable implements
        SqlQueryService {

    public static final String SERVICE_NAME = "SqlQueryService";

    public static final String VERSION = "1.0";

    private CollectionImpl theCollection;

    public SqlQueryServiceImpl() {
        super();

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.Service#getName()
     */
    public String getName() throws XMLDBException {
        return SERVICE_NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.Service#getVersion()
     */
    public String getVersion() throws XMLDBException {
        return VERSION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.Service#setCollection(org.xmldb.api.base.Collection)
     */
    public void setCollection(Collection col) throws XMLDBException {
        // Any other Collection type is refused with error code 201. In that case the previously
        // set collection, if there was one, stays in place.
        if (col instanceof CollectionImpl) {
            theCollection = (CollectionImpl) col;
        } else {
            throw new XMLDBException(201,
                    "Can only operate on RDBMS backend collections");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see no.dravivio.common.db.xmldb.rdbms.modules.SqlQueryService#query(java.lang.String)
     */
    public ResourceSet query(String sql) throws XMLDBException {
        ResourceSet rc = null;
        // Only null is rejected here. An empty or blank string is passed on to the collection
        // unchanged.
        if (null != sql) {

            rc = theCollection.query(sql);
        } else {
            // Error code 1 is reported for a null query.
            throw new XMLDBException(1,
                    "Empty query string");
        }
        return rc;
    }
}
