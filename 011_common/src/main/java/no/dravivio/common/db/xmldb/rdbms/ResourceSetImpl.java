/*
 * Wraps a JDBC result set so that rows are read only when a caller asks for an index at or beyond
 * what has already been fetched. Each fetched row is first kept as a column-name-to-value map and
 * is turned into a Resource by the owning collection the first time that index is requested. The
 * map is then replaced in the list, so later calls for that index return the same object. getSize
 * runs a separate COUNT query built from the stored SQL text, and clear releases the cursor and
 * drops every cached entry.
 */
package no.dravivio.common.db.xmldb.rdbms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;

import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

/**
 * A ResourceSet implementation to be used with the backends.
 * 
 * Keeps resources as maps until <code>getResource</code> is called.
 *  
 */
public class ResourceSetImpl implements ResourceSet {

    private Logger log;

    /**
     * The open cursor that rows are pulled from one at a time. It becomes null after clear.
     */
    private ResultSet rs;
    private CollectionImpl collection;
    /**
     * Holds raw row maps and built Resources side by side, indexed by row position. Every read and
     * write of it is done while holding its own lock.
     */
    private List resources;
    /**
     * The SQL text behind the rows. It is stored in each row map and is the basis of the count
     * query in getSize.
     */
    private String query;

    public ResourceSetImpl(CollectionImpl collection, ResultSet rs,
            String query) {
        this.collection = collection;
        this.rs = rs;
        this.query = query;
        this.log = Logger.getLogger();
        resources = new ArrayList();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#getResource(long)
     */
    public Resource getResource(long index) throws XMLDBException {
        Resource rc = null;
        // only retrieve resources when they are requested
        if (resources.size() <= index) {
            try {
                // A failed fetch is logged and reported to the caller as an error.
                retrieveUpTo(index);
            } catch (SQLException e) {
                log.error("Exception occurred when retrieving records from "
                        + collection.getName(), e);
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR,
                        "Exception occurred when retrieving records from "
                        + collection.getName(), e);
            }
        }
        synchronized (resources) {
            // This is reached when the cursor ran out before the requested index, for example
            // asking for index 5 when only three rows exist.
            if (index >= resources.size()) {
                throw new XMLDBException(300, "No more results");
            }

            Object o = resources.get((int) index);
            if (null == o) {
                    throw new XMLDBException(300, "ResultSet exhausted");
            } else if (o instanceof Map) {
                // map needs to be converted to an object
                Map m = (Map) o;
                // The key is set again here because the map may be shared with the collection's
                // createObject, which receives it exactly as stored.
                m.put("SRC_SQL_QUERY", query);
                rc = collection.createObject(m);
                // Replacing the map with the built Resource means createObject runs at most once
                // per index.
                resources.set((int) index, rc);
            } else { // resource has been created
                rc = ((Resource) o);
            }
        }
        return rc;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Advances the cursor and appends one map per row, stopping early at the end of the result
     * set. For an empty list and index 0, the loop reads exactly one row.
     */
    private void retrieveUpTo(long index) throws SQLException {
        synchronized (resources) {
            // The start value depends on the list size, not on the index, so rows are never
            // appended out of order.
            for (int i = Math.max(0, resources.size() - 1); i <= index; i++) {
                if (rs.next()) {
                    Map map = new HashMap();
                    map.put("SRC_SQL_QUERY", query);
                    populateMapWithResults(map, rs);
                    resources.add(map);
                } else
                    break;
            }
        }
    }

    /**
     * Fills a map with values from backend result set.
     * @param map the map which should be filled
     * @param rs the result set <code>ResultSet</code>
     * @throws SQLException if row retrieval fails
     */
    public static void populateMapWithResults(Map map, ResultSet rs)
            throws SQLException {
        // JDBC columns are numbered from 1. The column label from the metadata becomes the map
        // key, so a later column with the same name replaces an earlier one.
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        for (int j = 1; j <= colCount; j++) {
            String name = meta.getColumnName(j);
            Object value = rs.getObject(j);
            map.put(name, value);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#addResource(org.xmldb.api.base.Resource)
     */
    public void addResource(Resource res) throws XMLDBException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#removeResource(long)
     */
    public void removeResource(long index) throws XMLDBException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#getIterator()
     */
    public ResourceIterator getIterator() throws XMLDBException {
        // The iterator receives this set itself, so it reads through the same lazily filled list.
        return new ResourceIteratorImpl(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#getMembersAsResource()
     */
    public Resource getMembersAsResource() throws XMLDBException {
        throw new UnsupportedOperationException("Cannot be represented in XML");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#getSize()
     */
    public long getSize() throws XMLDBException {
        // A result of -1 means the size is unknown: there is no query, the query has no " FROM "
        // clause, or the count came back null.
        long rc = -1;
        if (null != query) {
            // count the rows by rewriting the query's select clause
            String countQuery = "SELECT COUNT(*) AS SOME_VALUE";
            // The search is done on an upper-cased copy so that "from" in any case matches. The
            // tail is then cut from the original text. For example, "select a from t where x=1"
            // becomes "SELECT COUNT(*) AS SOME_VALUE from t where x=1".
            int fromStart = query.toUpperCase().indexOf(" FROM ");
            if (-1 < fromStart) {
                countQuery += query.substring(fromStart);
                ResourceSet rs = collection.query(countQuery);
                // The count query goes back through the collection, so its single row comes back
                // as a binary resource whose content is the row map keyed by the alias.
                BinaryResourceImpl bin = (BinaryResourceImpl) rs
                        .getResource(0L);
                Map map = (Map) bin.getContent();
                Number num = (Number) map.get("SOME_VALUE");
                // This releases the count query's own cursor and statement before the result is
                // returned.
                rs.clear();

                if(null != num)
                    rc = num.intValue();
            }
        }
        return rc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xmldb.api.base.ResourceSet#clear()
     */
    public void clear() throws XMLDBException {
        try {
            if (null != rs) {
                synchronized (rs) {
                    Statement stm = rs.getStatement();
                    // The statement is fetched before the result set is closed, because afterwards
                    // it can no longer be asked for.
                    rs.close();
                    if (null != stm) {
                        // prepared statements are left open
                        if (!(stm instanceof PreparedStatement)) {
                            stm.close();
                            if (log.isDebugEnabled()) {
                                log.debug("Closed: " + stm);
                            }
                        }
                    }
                    stm = null;
                }
            }
            // Setting this to null makes a second call to clear skip the closing steps.
            rs = null;
            synchronized (resources) {
                resources.clear();
            }
        } catch (SQLException e) {
            // Closing errors are logged and not thrown, so clear never fails with an SQL error.
            Storage.accessCat.error("Exception occurred", e);
        }

    }

    public String toString() {
        return this.getClass().getName() + " - " + getQuery();
    }

}
