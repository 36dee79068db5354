package no.dravivio.client.appl.dm;

/**
 * The MySQL database the current database is migrated to.
 */
public class MySqlPage extends DatabasePage {
    private static final long serialVersionUID = 1L;

    public MySqlPage() {
        super("MySQL database", "Enter where the MySQL database is and who logs on to it, test the "
            + "connection and press Finish to copy the current database into it.", "3306", "AXXTMN");
    }

    public String getDriverClass() {
        return "com.mysql.jdbc.Driver";
    }

    protected String getConnectionURL() {
        return "jdbc:mysql://" + hostField.getText() + ":" + portField.getText() + "/" + dbField.getText();
    }

    protected String getTestStatement() {
        return "show tables";
    }
}
