package no.dravivio.client.appl.dm;

/**
 * The Oracle database the current database is migrated to.
 */
public class OraclePage extends DatabasePage {
    private static final long serialVersionUID = 1L;

    public OraclePage() {
        super("Oracle database", "Enter where the Oracle database is and who logs on to it, test "
            + "the connection and press Finish to copy the current database into it.", "1521", "AXX1");
    }

    /**
     * @param version the name of the Oracle release migrated to, shown in the page title
     */
    public void setOracleVersion(String version) {
        setTitle(version + " database");
    }

    public String getDriverClass() {
        return "oracle.jdbc.OracleDriver";
    }

    protected String getConnectionURL() {
        return "jdbc:oracle:thin:@" + hostField.getText() + ":" + portField.getText() + ":" + dbField.getText();
    }

    protected String getTestStatement() {
        return "select table_name from user_tables";
    }
}
