/*
 * Wizard page that shows and edits JDBC connection settings for one of the database vendors listed
 * by Storage, and can test them against a live database. setCurrentProperties loads a stored
 * property set: it flags the matching vendor entry as the current one and splits the stored URL
 * into host, port and database fields through vendor-specific parsers. Choosing another vendor in
 * the combo either restores that saved set or fills in a template for the chosen vendor.
 * getParameterizedProperties rebuilds URL, driver class and credentials from the fields, and the
 * lockCombo flag, true until setCurrentProperties finishes, keeps the combo handler from
 * overwriting fields while they are being loaded.
 */
package no.dravivio.client.appl.dm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.db.Storage;
import no.dravivio.common.resource.ResourceService;

public class URLPage extends WizardPage{
  private static final long serialVersionUID = 112312341234234234L;
  /**
   * Text field used as the feedback line beside the test button: each connection test except HSQL
   * writes "OK" or the failure message here.
   */
  JTextField fbLabel = new JTextField();
  JPanel urlPanel = new JPanel();
  TitledBorder titledBorder1;
  JPanel userPanel = new JPanel();
  TitledBorder titledBorder2;
  JLabel hostLabel = new JLabel();
  JLabel portLabel = new JLabel();
  JTextField hostField = new JTextField();
  JTextField portField = new JTextField();
  JLabel usrLabel = new JLabel();
  JTextField userField = new JTextField();
  JLabel pwLabel = new JLabel();
  JButton testDbButton = new JButton();
  JPasswordField pswdField = new JPasswordField();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JLabel dbLabel = new JLabel();
  JTextField dbField = new JTextField();
  JComboBox dbVendorCombo = new JComboBox();
  
  // blocks the vendor combo handler while properties are being set
  private boolean lockCombo = true; 
  /**
   * The set last passed to setCurrentProperties, restored when the user reselects the vendor entry
   * flagged as current; null before that call.
   */
  private Properties defaultProperties = null;

  
  public  URLPage(){
    super();
    setTitle (_getTitle ());    
    setDescription (_getDescription ());
    
    // The local urlPanel holds the outer panel returned by getPanel, which wraps the urlPanel
    // field together with the user panel; the local name shadows the field only inside this
    // constructor.
    JPanel vendorPanel = getDBVendorPanel();
    JPanel urlPanel = getPanel();

    vendorPanel.setPreferredSize(new Dimension(400, 25));
    urlPanel.setPreferredSize(new Dimension(400, 205));
    add(vendorPanel);
    add(urlPanel); 
  }


  public JPanel getDBVendorPanel(){
    JPanel dbPanel = new JPanel();
    dbPanel.setLayout(new GridBagLayout());    
    JLabel vendorLabel = new JLabel();
    
    // Each vendor name becomes a VendorItem so the combo can mark the current one; the rest of the
    // page compares names against "MySQL", "Oracle", "HSQL" and "Derby", and any other name yields
    // a null driver class and URL and a failed test.
    String[] dbVendors = Storage.getSupportedRDBMSVendors();
    
    for(int i=0; i < dbVendors.length; i++){
      String vendor = dbVendors[i];
      dbVendorCombo.addItem(new VendorItem(vendor));
    }
  
    vendorLabel.setText("Database Vendor");
    
    dbPanel.add(vendorLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                      new Insets(0, 5, 0, 0), 0, 0));
    
    dbPanel.add(dbVendorCombo, new GridBagConstraints(1, 0, 1, 1, 0.5, 0,
                                                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                      new Insets(0, 10, 0, 7), 0, 0));
    return dbPanel;
  }

  /**
   * Combo entry wrapping a vendor name; the isDefault flag marks the vendor of the loaded settings
   * and changes only the entry's label and what reselecting it restores.
   */
  private static class VendorItem {
    private String dbVendor = "";
    private boolean isDefault = false;
    
    public VendorItem(String dbVendor) {
      this.dbVendor = dbVendor;    
    }

    public boolean isDefault() {
      return isDefault;
    }

    public void setDefault(boolean isDefault) {
      this.isDefault = isDefault;
    }
    
    public String getDBVendor() {
     return dbVendor;   
    }
    
    /**
     * Equal to another item with the same vendor name or to a plain String holding that name,
     * which lets the lookups below pass the vendor string straight to equals; any other object,
     * including null, gives false.
     */
    public boolean equals(Object o) { 
      boolean res = false;
      
      if (o instanceof String) {
        res = o.toString().equals(dbVendor);
      } else if (o instanceof VendorItem) {
        res =  ((VendorItem)o).getDBVendor().equals(dbVendor);
      } 
      
      return res;
    }
    
    public String toString() {
      // For example "Oracle" flagged as current is shown as "Oracle (Current settings)".
      return isDefault ? dbVendor + " (Current settings)" : dbVendor;
    } 
  }
  

  /**
   * Must run before the user can change vendors: until it finishes lockCombo stays true and every
   * combo event is ignored.
   */
  public void setCurrentProperties(Properties dbProp) {
    lockCombo = true; // inhibit
    // The vendor is derived from the driver class property, not from the URL.
    String dbVendor = Storage.getRDMSVendor(dbProp.getProperty("connection.class"));
        
    // Lookup the corresponding item, and set isDefault flag
    for(int i=0; i < dbVendorCombo.getItemCount(); i++) {
      VendorItem vi = (VendorItem)dbVendorCombo.getItemAt(i);
      
      if (vi.equals(dbVendor)) {
        vi.setDefault(true);
      }
    }
    
    // setSelectedItem inside setProperties fires the combo's action event; with lockCombo still
    // true the handler ignores it, so it cannot replace the fields with a template or with
    // defaultProperties, which is not assigned yet.
    setProperties(dbProp);
    
    defaultProperties = dbProp;
    lockCombo = false;
  } 
  
  /**
   * Fills every field from one property set: selects the vendor entry matching the driver class,
   * copies user and password, then splits connection.url with that vendor's parser.
   */
  private void setProperties(Properties dbProp) {
    String dbVendor = Storage.getRDMSVendor(dbProp.getProperty("connection.class"));

    for(int i=0; i < dbVendorCombo.getItemCount(); i++) {
      VendorItem vi = (VendorItem)dbVendorCombo.getItemAt(i);
          
      if (vi.equals(dbVendor)) {
        dbVendorCombo.setSelectedItem(vi);
      }
    }
            
    userField.setText(dbProp.getProperty("connection.user"));
    pswdField.setText(dbProp.getProperty("connection.password"));    
    String url = dbProp.getProperty("connection.url");
  
    if (dbVendor.equals("MySQL")) {
      hostField.setText(getMySqlHost(url));    
      portField.setText(getMySqlPort(url));
      dbField.setText(getMySqlDatabase(url));
    } else if (dbVendor.equals("Oracle")) {
      hostField.setText(getOracleHost(url));
      portField.setText(getOraclePort(url));
      dbField.setText(getOracleSID(url));
    } else if (dbVendor.equals("HSQL")) { 
      hostField.setText("");
      portField.setText("");

      // Everything after the 12-character "jdbc:hsqldb:" prefix is the database path, so
      // "jdbc:hsqldb:../datastore/${collection}/" gives "../datastore/${collection}/";
      // getHSQLConnectionURL adds the same prefix back, and host and port stay empty because the
      // URL names no server.
      dbField.setText(url.substring(12, url.length())); // todo calculate
    } else if (dbVendor.equals("Derby")) { 
      // Fixed values read only by the Derby connection test; the stored Derby URL carries neither
      // host nor port.
      hostField.setText("localhost");
      portField.setText("1527");
      // Skips the 11-character "jdbc:derby:" prefix, so "jdbc:derby:mydb" gives "mydb", matching
      // what getDerbyConnectionURL prepends.
      dbField.setText(url.substring(11, url.length())); // todo calculate
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////// ORACLE SPECIFIC ///////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  private String getOracleHost(String url) {
    // The Oracle parsers expect the thin form jdbc:oracle:thin:@host:port:sid, whose 18-character
    // prefix ends where the host begins. For jdbc:oracle:thin:@localhost:1521:AXX1 the first colon
    // from index 18 is at 27, so the host is localhost.
    String host = "";
    int pIdx = url.indexOf(":", 18);
    
    // Without a separator after the host the last colon lies inside the prefix, so the host runs
    // to the end of the url.
    if (pIdx == -1) {
      host = url.substring(18, url.length());
    } else {
      host = url.substring(18, pIdx);
    }
    
    return host;
  }   

  private String getOraclePort(String url) {
    String port = "";
    int pIdx = url.indexOf(":", 18);
    pIdx++;
    // The port runs from just past the colon after the host to the last colon: in the example pIdx
    // becomes 28 and endIdx 32, giving 1521.
    int endIdx = url.lastIndexOf(":");
        
    // pIdx is 0 when the url has no port separator
    if (pIdx != 0) {
      port = endIdx == -1 ? 
          url.substring(pIdx, url.length()) : 
          url.substring(pIdx, endIdx);
    }
    
    return port;
  }

  private String getOracleSID(String url) {    
    String db = "";
    // The SID is whatever follows the last colon, so the example gives "AXX1". A URL with no colon
    // after the prefix gives "".
    int endIdx = url.lastIndexOf(":");
    
    // Index 18 is where the host starts, so colons belonging to the jdbc:oracle:thin: prefix never
    // count as the SID separator.
    if (endIdx >= 18) {
      db = url.substring(endIdx + 1, url.length());
    }

    return db;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////// MYSQL SPECIFIC ////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  private String getMySqlHost(String url) {
    String host = "";
    int pIdx = url.indexOf(":", 13);
    int endIdx = url.indexOf("/", 13);
    
    if (pIdx == -1) {
      host = url.substring(13, endIdx);
    } else {
      host = url.substring(13, pIdx);
    }
    
    return host;
  }   

  private String getMySqlPort(String url) {
    String port = "";
    int pIdx = url.indexOf(":", 13);
    pIdx++;
    // The port lies between that colon and the first slash after the prefix, indices 23 to 27 in
    // the example, giving 3306; with no slash it runs to the end of the url.
    int endIdx = url.indexOf("/", 13);
        
    // pIdx is 0 when the url has no port separator
    if (pIdx != 0) {
      port = endIdx == -1 ? 
          url.substring(pIdx, url.length()) : 
          url.substring(pIdx, endIdx);
    }
    
    return port;
  }

  private String getMySqlDatabase(String url) {    
    String db = "";
    // The database is everything after the first slash past the prefix, AXXTMN in the example, or
    // "" when there is no slash.
    int endIdx = url.indexOf("/", 13);
    
    if (endIdx != -1) {
      db = url.substring(endIdx + 1, url.length());
    }

    return db;
  }

  /**
   * Finish is offered on this page whatever the fields contain.
   */
  public boolean isFinishEnabled () {
    return true;
  }

  protected String _getTitle () {
    return "Configure URL settings";
  }

  protected String _getDescription () {
    return "Displays URL settings for the database. Edit and execute finish if you want to change these settings. "+
    "NOTE:Shut down the TMN system prior any modifications.";
  }

  /**
   * Builds the set to store under the same keys setProperties reads, so saving and reloading
   * round-trips through the URL builders and parsers. autoReconnect is always "true";
   * appendXmldbName is "true" only for HSQL.
   */
  public Properties getParameterizedProperties(){
    Properties p = new Properties();
    p.setProperty("connection.url",getConnectionURL());
    p.setProperty("connection.class", getDriverClass());
    p.setProperty("connection.user", userField.getText());
    p.setProperty("connection.password", getPassword());    
    p.setProperty("connection.autoReconnect", "true");
    
    String vendor = ((VendorItem)dbVendorCombo.getSelectedItem()).getDBVendor();
        
    if (vendor.equals("HSQL")) {
      p.setProperty("connection.appendXmldbName", "true");
    } else {
      p.setProperty("connection.appendXmldbName", "false");
    }
    
    return p;
  }

  private String getPassword () {
    // JPasswordField hands back a char array, turned into a String for the property sets.
    char[] c = pswdField.getPassword();
    return new String(c);
  }

  /**
   * Credentials under the "user" and "password" keys that DriverManager.getConnection(String,
   * Properties) passes to the driver; used by the MySQL and Oracle tests.
   */
  public Properties getUserProperties(){
    Properties p = new Properties();
    p.setProperty("user", userField.getText());
    p.setProperty("password", getPassword());
    return p;
  }

  /**
   * Returns a classname for the current JDBC driver 
   */
  public String getDriverClass() {  
    // Returns null for any vendor name outside the four handled here.
    String dbVendor = ((VendorItem)dbVendorCombo.getSelectedItem()).getDBVendor();
    
    if (dbVendor.equals("MySQL")) {
      return "com.mysql.jdbc.Driver";
    } else if (dbVendor.equals("Oracle")) {
      return "oracle.jdbc.OracleDriver";
    } else if (dbVendor.equals("HSQL")) {
      return "org.hsqldb.jdbcDriver";      
    } else if (dbVendor.equals("Derby")) {
      return "org.apache.derby.jdbc.EmbeddedDriver";      
    } 
    
    return null;
  }

  protected String getConnectionURL() { 
    // Built from the current field contents rather than the loaded properties, so unsaved edits
    // are included; null for an unhandled vendor.
    String dbVendor = ((VendorItem)dbVendorCombo.getSelectedItem()).getDBVendor();
    
    if (dbVendor.equals("MySQL")) {
      return getMySqlConnectionURL();
    } else if (dbVendor.equals("Oracle")) {
      return getOracleConnectionURL();
    } else if (dbVendor.equals("HSQL")) {
      return getHSQLConnectionURL();      
    } else if (dbVendor.equals("Derby")) {
      return getDerbyConnectionURL();      
    }
    
    return null;
  }

  private String getDerbyConnectionURL() {
    return "jdbc:derby:" + dbField.getText();
  }

  protected String getHSQLConnectionURL() {
    return "jdbc:hsqldb:" + dbField.getText();
  }

  protected String getMySqlConnectionURL () {
    return "jdbc:mysql://" + hostField.getText() + ":" + portField.getText()+"/"+dbField.getText();
  }

  protected String getOracleConnectionURL () {
    // Port and SID are joined with colons, the form the Oracle parsers split again.
    return "jdbc:oracle:thin:@" + hostField.getText() + ":" + portField.getText()+":"+dbField.getText();
  }

  /**
   * checks whether a connection can be made.
   */
  public boolean hasConnection() {
    // HSQL is reported as reachable without any attempt and leaves the feedback field untouched;
    // every other handled vendor runs a real test that writes its outcome there, and an unhandled
    // vendor gives false.
    boolean res = false;    
    String dbVendor = ((VendorItem)dbVendorCombo.getSelectedItem()).getDBVendor();
    
    if (dbVendor.equals("MySQL")) {
      res = hasMySqlConnection();
    } else if (dbVendor.equals("Oracle")) {
      res = hasOracleConnection();
    } else if (dbVendor.equals("HSQL")) {
      res = true; // Embedded on per default.      
    } else if (dbVendor.equals("Derby")) {
      res = hasDerbyConnection();
    }

    return res;
  }

  private boolean hasDerbyConnection() {
    boolean res = false;
    
    try {
      Class.forName("org.apache.derby.jdbc.ClientDriver");
      String url = "jdbc:derby://" + hostField.getText() + ":" + portField.getText() + "/" + dbField.getText() + ";user=" + userField.getText() + ";password=" + getPassword();
      Connection con = DriverManager.getConnection(url);
      Statement stmt = con.createStatement();
      // Querying the system catalog table shows the connection works without relying on any
      // application table.
      stmt.execute("select * from SYS.SYSTABLES");
      stmt.close();
      con.close();
      res = true;
      fbLabel.setText("OK");
    } catch (Exception e) {
      // On failure the driver's message is prefixed with a note on the embedded setup.
      fbLabel.setText("Derby is an embedded database with TMN system. " + e.getMessage());
    } 
    
    return res;
  }

  public boolean hasMySqlConnection() {
    boolean res = false;
    Connection con = null;
    Statement stmt = null;
    try {
      // Any failure, including a driver class that cannot be loaded or a null class name for an
      // unhandled vendor, lands in the catch and its message goes to the feedback field.
      Class.forName(getDriverClass());
      Properties prop = getUserProperties();
      con = DriverManager.getConnection(getConnectionURL(), prop);
      stmt = con.createStatement();
      stmt.execute("show tables");
      stmt.close();
      con.close();
      res = true;
      fbLabel.setText("OK");
    } catch (Exception e) {
      fbLabel.setText(e.getMessage());
    } finally {
      // Runs after the explicit closes too; closing an already closed JDBC Statement or Connection
      // has no effect, and errors here are swallowed so they cannot change the result.
      try { if (stmt != null) stmt.close(); } catch (Exception e) {}
      try { if (con != null) con.close(); } catch (Exception e) {}
    }
    return res;
  }

  public boolean hasOracleConnection() {
    boolean res = false;
    
    try{
      Properties prop = getUserProperties();
      String url = getConnectionURL();
      Class.forName(getDriverClass());
      Connection con = DriverManager.getConnection(url, prop);
      Statement stmt = con.createStatement();      
      // A dictionary view any logged-in user can read, so success shows the session works.
      stmt.execute("select table_name from user_tables");
      stmt.close();
      con.close();
      res = true;
      fbLabel.setText("OK");
    } catch(Exception e) {
      fbLabel.setText(e.getMessage());
      // Unlike the other tests, this one also prints the stack trace.
      e.printStackTrace();
    }
    return res;
  }

  void testDbButton_actionPerformed (ActionEvent e) {
    ImageIcon icon = null;
    if(hasConnection ()) icon = ResourceService.getInstance().getImage("Ack.gif");
    else icon = ResourceService.getInstance().getImage("Cancel.gif");
    // The icon keeps the last outcome until the next click; the detail text is in the feedback
    // field.
    testDbButton.setIcon(icon);
  }
  
  private void comboVendor_actionPerformed(ActionEvent e) {
    if (lockCombo) return; // ignore events while properties are being set
    VendorItem vi = (VendorItem)dbVendorCombo.getSelectedItem();
    
    // The flagged entry exists only after setCurrentProperties, so reselecting it reloads the
    // saved values and discards edits made since.
    if (vi.isDefault()) { 
      // Set current properties
      setProperties(defaultProperties);
    } else {
      // Set default properties for new dbVendor.      
      Properties p = new Properties();
      
      // Each template holds the vendor's usual local URL, e.g. Oracle on port 1521 and MySQL on
      // 3306, which setProperties then splits into the fields.
      if (vi.getDBVendor().equals("Oracle")) {
        p.setProperty("connection.class", "oracle.jdbc.OracleDriver");
        p.setProperty("connection.user", "axxuser");
        p.setProperty("connection.password", "");
        p.setProperty("connection.url", "jdbc:oracle:thin:@localhost:1521:AXX1");          
      } else if (vi.getDBVendor().equals("MySQL")) {
        p.setProperty("connection.class", "com.mysql.jdbc.Driver");
        p.setProperty("connection.user", "axxuser");
        p.setProperty("connection.password", "");
        p.setProperty("connection.url", "jdbc:mysql://localhost:3306/AXXTMN");
      } else if (vi.getDBVendor().equals("HSQL")) {
        p.setProperty("connection.class", "org.hsqldb.jdbcDriver");
        p.setProperty("connection.user", "sa");
        p.setProperty("connection.password", "");
        p.setProperty("connection.url", "jdbc:hsqldb:../datastore/${collection}/");
      } else if (vi.getDBVendor().equals("Derby")) {
        p.setProperty("connection.class", "org.apache.derby.jdbc.EmbeddedDriver");
        p.setProperty("connection.user", "axxuser");
        p.setProperty("connection.password", "axxpw");
        p.setProperty("connection.url", "jdbc:derby:AxxTmn");
      }
      setProperties(p);
    }
  }
  
  private JPanel getPanel(){
    JPanel panel = new JPanel();
    // Builds a server box with host, port and database rows, a user box with user and password
    // rows, and a bottom row with the test button and the feedback field, all inside the returned
    // panel.
    titledBorder1 = new TitledBorder (BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Select server");
    titledBorder2 = new TitledBorder (BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Select User");

        
    
    
    panel.setLayout (gridBagLayout3);
    urlPanel.setLayout (gridBagLayout1);
    urlPanel.setBorder (titledBorder1);
    urlPanel.setMinimumSize (new Dimension (335, 70));
    urlPanel.setPreferredSize (new Dimension (335, 70));
    userPanel.setLayout (gridBagLayout2);
    userPanel.setBorder (titledBorder2);
    userPanel.setMinimumSize (new Dimension (335, 60));
    userPanel.setPreferredSize (new Dimension (329, 60));
    hostLabel.setText ("Hostname");
    portLabel.setText ("Port Number");
    portField.setPreferredSize (new Dimension (270, 25));
    hostField.setPreferredSize (new Dimension (270, 25));
    usrLabel.setText ("User");
    pwLabel.setText ("Password");
    testDbButton.setMaximumSize (new Dimension (140, 25));
    testDbButton.setMinimumSize (new Dimension (140, 25));
    testDbButton.setPreferredSize (new Dimension (140, 25));
    testDbButton.setHorizontalAlignment (SwingConstants.LEFT);
    testDbButton.setHorizontalTextPosition (SwingConstants.LEFT);
    testDbButton.setMargin (new Insets (2, 5, 2, 5));
    testDbButton.setText ("Test Connection");
    testDbButton.addActionListener (new ActionListener(){
                                      public void actionPerformed(ActionEvent e) {
                                        testDbButton_actionPerformed (e);
                                      }
                                    });
    // Registered here, after getDBVendorPanel has already filled the combo, so adding the vendor
    // items triggers no handler.
    dbVendorCombo.addActionListener (new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        comboVendor_actionPerformed(e);
      }
    });
        
    userField.setPreferredSize (new Dimension (230, 25));
    pswdField.setPreferredSize (new Dimension (230, 25));
    dbField.setPreferredSize(new Dimension(270,25));
    // The small width is only a starting size; the HORIZONTAL fill with weightx 1.0 below
    // stretches the field across its row.
    fbLabel.setMaximumSize (new Dimension (6, 25));
    fbLabel.setMinimumSize (new Dimension (6, 25));
    fbLabel.setOpaque (false);
    fbLabel.setPreferredSize (new Dimension (6, 25));
    fbLabel.setText ("  ");

    // Outer grid: server box on row 0 and user box on row 1, each spanning both columns; row 2
    // holds the button in column 0 and the feedback field in column 1, which takes the spare
    // width.
    panel.add(urlPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
        0, 5), 60, 33));
    urlPanel.add(hostField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,
        0, 0, 3), 0, 0));
    userPanel.add(usrLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 3, 0,
        0), 10, 6));
    userPanel.add(pwLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1,
        0), 10, 6));
    userPanel.add(userField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,
        15, 0, 3), 0, 0));
    userPanel.add(pswdField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
        15, 1, 3), 0, 0));
    panel.add(testDbButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 3,
        6, 0), 0, 0));
    panel.add(fbLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
        9, 6, 7), 0, 0));
    panel.add(userPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
        0, 5), 66, 33));
    urlPanel.add(hostLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 3, 0,
        0), 0, 0));
    urlPanel.add(portLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 3, 0,
        12), 0, 0));
    urlPanel.add(dbLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 3, 0,
        0), 0, 0));
    urlPanel.add(portField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
        0, 0, 3), 0, 0));
    urlPanel.add(dbField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
        0, 0, 3), 0, 0));
    dbLabel.setText ("Database/SID");

    return panel;
  }
}
