package no.dravivio.im.mgttable;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection that gives at most a number of rows per result set: every statement it
 * creates gets that maximum (Statement.setMaxRows). Everything else goes to the wrapped
 * connection, closing included. Used for reports, so that a large table does not fill a report
 * without bound.
 */
public class LimitConnection implements Connection {

    private final Connection conn;
    private final int maxRows;

    /**
     * @param conn the connection to wrap
     * @param maxRows the most rows of a result set; 0 or less for no limit
     */
    public LimitConnection(Connection conn, int maxRows) {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        this.conn = conn;
        this.maxRows = maxRows;
    }

    /**
     * @return the most rows of a result set, 0 or less for no limit
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * @return the wrapped connection
     */
    public Connection getConnection() {
        return conn;
    }

    private <S extends Statement> S limit(S st) throws SQLException {
        if (st != null && maxRows > 0) {
            st.setMaxRows(maxRows);
        }
        return st;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return conn.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || conn.isWrapperFor(iface);
    }

    public Statement createStatement() throws SQLException {
        return limit(conn.createStatement());
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return limit(conn.prepareStatement(a0));
    }

    public CallableStatement prepareCall(String a0) throws SQLException {
        return limit(conn.prepareCall(a0));
    }

    public String nativeSQL(String a0) throws SQLException {
        return conn.nativeSQL(a0);
    }

    public void setAutoCommit(boolean a0) throws SQLException {
        conn.setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws SQLException {
        return conn.getAutoCommit();
    }

    public void commit() throws SQLException {
        conn.commit();
    }

    public void rollback() throws SQLException {
        conn.rollback();
    }

    public void close() throws SQLException {
        conn.close();
    }

    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    public void setReadOnly(boolean a0) throws SQLException {
        conn.setReadOnly(a0);
    }

    public boolean isReadOnly() throws SQLException {
        return conn.isReadOnly();
    }

    public void setCatalog(String a0) throws SQLException {
        conn.setCatalog(a0);
    }

    public String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    public void setTransactionIsolation(int a0) throws SQLException {
        conn.setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws SQLException {
        return conn.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return conn.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        conn.clearWarnings();
    }

    public Statement createStatement(int a0, int a1) throws SQLException {
        return limit(conn.createStatement(a0, a1));
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return limit(conn.prepareStatement(a0, a1, a2));
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return limit(conn.prepareCall(a0, a1, a2));
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return conn.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        conn.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws SQLException {
        conn.setHoldability(a0);
    }

    public int getHoldability() throws SQLException {
        return conn.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return conn.setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException {
        return conn.setSavepoint(a0);
    }

    public void rollback(Savepoint a0) throws SQLException {
        conn.rollback(a0);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException {
        conn.releaseSavepoint(a0);
    }

    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return limit(conn.createStatement(a0, a1, a2));
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return limit(conn.prepareStatement(a0, a1, a2, a3));
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return limit(conn.prepareCall(a0, a1, a2, a3));
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return limit(conn.prepareStatement(a0, a1));
    }

    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return limit(conn.prepareStatement(a0, a1));
    }

    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return limit(conn.prepareStatement(a0, a1));
    }

    public Clob createClob() throws SQLException {
        return conn.createClob();
    }

    public Blob createBlob() throws SQLException {
        return conn.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return conn.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return conn.createSQLXML();
    }

    public boolean isValid(int a0) throws SQLException {
        return conn.isValid(a0);
    }

    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        conn.setClientInfo(a0, a1);
    }

    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        conn.setClientInfo(a0);
    }

    public String getClientInfo(String a0) throws SQLException {
        return conn.getClientInfo(a0);
    }

    public Properties getClientInfo() throws SQLException {
        return conn.getClientInfo();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return conn.createArrayOf(a0, a1);
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return conn.createStruct(a0, a1);
    }

    public void setSchema(String a0) throws SQLException {
        conn.setSchema(a0);
    }

    public String getSchema() throws SQLException {
        return conn.getSchema();
    }

    public void abort(Executor a0) throws SQLException {
        conn.abort(a0);
    }

    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        conn.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws SQLException {
        return conn.getNetworkTimeout();
    }
}
