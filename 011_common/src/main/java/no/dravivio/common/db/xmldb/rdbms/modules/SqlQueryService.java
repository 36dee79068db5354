package no.dravivio.common.db.xmldb.rdbms.modules;

import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

/**
 * The <code>SqlQueryService</code> interface is a service for running SQL
 * queries against the database.
 */
public interface SqlQueryService extends Service {

    /** The name of the service */
    public static final String SERVICE_NAME = "SqlQueryService";

    /**
     * Queries a subset of resources within this collection.
     * 
     * <pre>
     *            SELECT [column] FROM [table]
     *  
     * </pre>
     * 
     * @param sql
     *            the query expression
     * @return a <code>ResourceSet</code> with the subset of resources.
     * @throws XMLDBException
     *             if querying fails
     */
    public ResourceSet query(String sql) throws XMLDBException;
}
