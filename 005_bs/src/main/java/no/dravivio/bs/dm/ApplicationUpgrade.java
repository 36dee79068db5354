package no.dravivio.bs.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.build.AppRelease;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.support.DerbyController;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.RID;

/**
 * Class represents an application upgrade path.
 *
 */
public abstract class ApplicationUpgrade {
    /**
     * Reference to the embedded rdbms.
     */
    public static final RID DBRESOURCE = new RID("DBResource");
    /**
     * This logger is shared by all upgrade paths and is also handed to DerbyController.
     */
    protected static Logger log = Logger.getLogger();
    private AppRelease source = null;
    private AppRelease target = null;

    /**
     * Create an ApplicationUpgrade object from specified input.
     * @param sourceApplication the application
     * @param sourceRelease the source release
     * @param sourceIcs the source information content set release
     * @param targetApplication the target application
     * @param targetRelease the target release
     * @param targetIcs the target information content set release
     */
    public ApplicationUpgrade(String sourceApplication, String sourceRelease,
            String sourceIcs, String targetApplication, String targetRelease,
            String targetIcs) {
        // Each side is an (application, release, ICS) triple, and the accept methods match against
        // these triples.
        source = new AppRelease(sourceApplication, sourceRelease, sourceIcs);
        target = new AppRelease(targetApplication, targetRelease, targetIcs);
    }

    /**
     * Execute application upgrade.
     * @param sourceDir The source directory
     * @param targetDir the target directory
     * @param man the migration manager instance
     * @param fb reference to the status messaging utility (for updating GUI info to user)
     * @throws Exception if upgrade process failed
     */
    public abstract void execute(File sourceDir, File targetDir,
            MigrationManager man, IStatusFeedback fb) throws Exception;

    /**
     * Checks if this upgrade path accepts specified application release as source.
     * @param src input application release
     * @return true if input is accepted as source, false if not
     */
    public boolean acceptAsSource(AppRelease src) {
         // Matching is by AppRelease.equals against the source built in the constructor.
         return source.equals(src);
    }

    /**
     * Checks if this upgrade path accepts specified application release as target.
     * @param trg input application release
     * @return true if input is accepted as target, false if not
     */
    public boolean acceptAsTarget(AppRelease trg) {
         return target.equals(trg);
    }

    /**
     * Get descriptions of actions included in this upgrade path.
     * @return the descriptions
     */
    public abstract String[] getActionDescriptions();

    /**
     * Return this upgrade path in a human readable string format.
     * @return the string
     */
    @Override
    public String toString() {
        // Example: the source text, then "_", then the target text.
        return source.toString() + "_" + target.toString();
    }

    /**
     * Returns the source release of this upgrade.
     * @return the release info
     */
    public AppRelease getSourceRelease() {
        return source;
    }

    /**
     * Returns the target release of this upgrade.
     * @return the release info
     */
    public AppRelease getTargetRelease() {
        return target;
    }

    /**
     * Gets the Properties used to set up database connection.
     * @return the connection Properties
     * @throws ApplicationException if the properties could not be read
     */
    protected Properties getDBProperties() {
        Properties p = new Properties();
        // The path is relative to the working directory. The file is re-read on every call, so
        // startDB, stopDB and createConnection each load it again.
        try (FileInputStream in = new FileInputStream("../res/config/rdbms.properties")) {
            p.load(in);
        } catch (IOException e) {
            String msg = "Could not find RDBMS connection properties";
            // The IOException is rethrown as ApplicationException. Because this method declares no
            // checked exception, that type must be unchecked.
            throw new ApplicationException(msg, e);
        }
        return p;
    }

    /**
     * Start up the configured database
     * @param fb the status messaging utility
      * @throws InitializeException
     */
    protected void startDB(IStatusFeedback fb) throws InitializeException {
        fb.setStatusText("Now starting database");
        Properties p = getDBProperties();
        // The database is started before the driver class is loaded, and both steps use the same
        // properties.
        DerbyController.startDerby(p, log);
        String cls = (String)p.get("connection.class");
        fb.setStatusText("Driver class is : " + cls);
        try {
            // Loading and instantiating the JDBC driver registers it with DriverManager. This must
            // happen before createConnection. A missing "connection.class" key also ends up here
            // as "No JDBC driver installed".
            Class.forName(cls).newInstance();
        } catch (Exception e) {
            throw new ApplicationException("No JDBC driver installed");
        }
    }

    /**
     * Stop the configured database
     * @param fb the status messaging utility
     */
    protected void stopDB(IStatusFeedback fb) {
        fb.setStatusText("Now stopping database");
        Properties p = getDBProperties();
        // Stopping reads the properties again, so it uses whatever the file holds at that moment.
        DerbyController.stopDerby(p, log);
    }

    /**
     * Creates RDBMS database connection.
     * @param fb the status messaging utility
     * @param collection the collection (persistence.xml) whose database is connected to
     * @return the database connection
     * @throws ApplicationException if the connection could not be created
     */
    protected Connection createConnection(IStatusFeedback fb, String collection) {
        Connection con = null;
        fb.setStatusText("Trying to create RDBMS connection...");
        try {
            Properties p = getDBProperties();
            // The url names each collection's database by the token ${collection}, filled in as
            // the persistence layer does. Missing "connection.user" or "connection.password" keys
            // come back as null and are passed straight to DriverManager.
            String url = ((String)p.get("connection.url")).replace("${collection}", collection);
            fb.setStatusText("URL is : " + url);
            String usr = (String)p.get("connection.user");
            String psw = (String)p.get("connection.password");
            con = DriverManager.getConnection(url, usr, psw);
        } catch (Exception e) {
            String msg = "Failed creating RDBMS connection";
            fb.setStatusText(msg);
            throw new ApplicationException(msg, e);
        }
        fb.setStatusText("RDBMS connection created successfully...");
        return con;
    }

}
