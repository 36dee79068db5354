package no.dravivio.client.appl.dm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import no.dravivio.client.gui.wizard.WizardPage;

/**
 * The last page of a migration to another database: where the database is (host, port,
 * database) and who logs on to it, with a test of the connection. The page gives the
 * connection settings in the form of the database properties (connection.url, .class, .user,
 * .password ...).
 */
abstract class DatabasePage extends WizardPage {
    private static final long serialVersionUID = 1L;

    /** Seconds a connection test waits for the database. */
    private static final int LOGIN_TIMEOUT = 10;

    protected final JTextField hostField = new JTextField("localhost");
    protected final JTextField portField = new JTextField();
    protected final JTextField dbField = new JTextField();
    protected final JTextField userField = new JTextField("axxuser");
    protected final JPasswordField pswdField = new JPasswordField();
    protected final JLabel fbLabel = new JLabel(" ");
    private final JButton testButton = new JButton("Test connection");

    protected DatabasePage(String title, String description, String port, String database) {
        super(title, description);
        portField.setText(port);
        dbField.setText(database);
        setLayout(new GridBagLayout());
        addRow(this, 0, "Host:", hostField);
        addRow(this, 1, "Port:", portField);
        addRow(this, 2, "Database:", dbField);
        addRow(this, 3, "User:", userField);
        addRow(this, 4, "Password:", pswdField);
        add(testButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(8, 4, 0, 4), 0, 0));
        add(fbLabel, new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(8, 4, 0, 4), 0, 0));
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hasConnection();
            }
        });
    }

    private static void addRow(JPanel panel, int row, String label, JTextField field) {
        panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
    }

    /** @return the class of the JDBC driver */
    public abstract String getDriverClass();

    /** @return the JDBC URL of the database given */
    protected abstract String getConnectionURL();

    /** @return a statement any database of the vendor answers */
    protected abstract String getTestStatement();

    protected String getPassword() {
        return new String(pswdField.getPassword());
    }

    /**
     * Tries to log on to the database and run the test statement; the outcome ("OK" or the
     * error) is shown on the page.
     *
     * @return true when the database answered
     */
    public boolean hasConnection() {
        try {
            Class.forName(getDriverClass());
            Properties prop = new Properties();
            prop.setProperty("user", userField.getText());
            prop.setProperty("password", getPassword());
            DriverManager.setLoginTimeout(LOGIN_TIMEOUT);
            Connection con = DriverManager.getConnection(getConnectionURL(), prop);
            try {
                Statement stmt = con.createStatement();
                stmt.execute(getTestStatement());
                stmt.close();
            } finally {
                con.close();
            }
            fbLabel.setText("OK");
            return true;
        } catch (ClassNotFoundException e) {
            fbLabel.setText("No JDBC driver " + e.getMessage());
        } catch (Exception e) {
            fbLabel.setText(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return false;
    }

    /**
     * @return the connection settings of the database as database properties
     */
    public Properties getParameterizedProperties() {
        Properties p = new Properties();
        p.setProperty("connection.url", getConnectionURL());
        p.setProperty("connection.class", getDriverClass());
        p.setProperty("connection.user", userField.getText());
        p.setProperty("connection.password", getPassword());
        p.setProperty("connection.autoReconnect", "true");
        p.setProperty("connection.appendXmldbName", "false");
        return p;
    }

    public boolean isNextEnabled() {
        return false;
    }

    public boolean isFinishEnabled() {
        return true;
    }
}
