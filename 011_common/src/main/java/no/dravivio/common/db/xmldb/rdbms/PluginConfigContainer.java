package no.dravivio.common.db.xmldb.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.config.ConfigContainerImpl;

/**
 * Config container of type "database": the SQL statements of the storage plugins, by table (or
 * plugin name), vendor and statement id. A statement given for the vendor of the connection
 * (e.g. "derby", "mysql", from the JDBC URL) wins over one given for any vendor. Read by
 * {@link PluginConfigLoader} from files like DEFAULT.database.xml.
 */
public class PluginConfigContainer extends ConfigContainerImpl {

    /**
     * Adds one statement; statements of the same table, vendor and id keep their order.
     *
     * @param table the table (or plugin name)
     * @param vendor the vendor, or null for any vendor
     * @param id the statement id, e.g. "create", "insert"
     * @param sql the statement
     */
    public synchronized void addStatement(String table, String vendor, String id, String sql) {
        String key = key(table, vendor, id);
        // only the own entry: a list of an included container is not changed
        List list = (List) remove(key);
        if (null == list) {
            list = new ArrayList();
        }
        list.add(sql);
        add(key, list);
    }

    private static String key(String table, String vendor, String id) {
        return table + "/" + (null == vendor ? "" : vendor.toLowerCase()) + "/" + id;
    }

    /**
     * @param table the table (or plugin name)
     * @param vendor the vendor of the connection, or null
     * @param id the statement id
     * @return the statements, in order, or null if none is given
     */
    public String[] getStatements(String table, String vendor, String id) {
        List list = null;
        if (null != vendor) {
            list = (List) get(key(table, vendor, id));
        }
        if (null == list) {
            list = (List) get(key(table, null, id));
        }
        return null == list ? null : (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Prepares the (first) statement of a table, vendor and id.
     *
     * @param con the connection
     * @param table the table (or plugin name)
     * @param vendor the vendor of the connection, or null
     * @param id the statement id
     * @return the prepared statement
     * @throws SQLException if there is no such statement or it cannot be prepared
     */
    public PreparedStatement getStatement(Connection con, String table, String vendor, String id) throws SQLException {
        String[] stmts = getStatements(table, vendor, id);
        if (null == stmts || 0 == stmts.length) {
            throw new SQLException("No statement '" + id + "' for table '" + table + "' (vendor " + vendor + ") in " + this);
        }
        return con.prepareStatement(stmts[0]);
    }
}
