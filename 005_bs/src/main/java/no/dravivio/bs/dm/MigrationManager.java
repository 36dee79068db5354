package no.dravivio.bs.dm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.build.AppRelease;

/**
 * Interface defining fundaments of a MigrationManager, which understands how to perform migration tasks.
 */
public interface MigrationManager {
    /**
     * The ROOT_DIR folder.
     */
    public static final String ROOT_DIR = "../res/migration";

    /**
     * The TMP_DIR folder.
     */
    public static final String TMP_DIR = ROOT_DIR + "/tmp";

    /**
     * The CONFIG folder.
     */
    public static final String CONFIG_DIR = ROOT_DIR + "/config";

    /**
     * Get the release we are eventually able to migrate to.
     * @return the max release
     */
    public AppRelease getTargetRelease();

    /**
     * Determines from source/target info if this is a supported source- and target release, and returns an array of transitional applications within this abstraction,
     * or null if unsupported.
     * @param info an UpgradeInfo instance, describing the application transition requested
     * @return array of ApplicationUpgrade objects - defining the upgrade path, or null if not supported
     */
    public ApplicationUpgrade[] getApplicationTransitionPath(UpgradeInfo info);

    /**
     * Creates an UpgradeInfo instance describing a possible upgrade to input release.
     * @param srcDir the source folder for the upgrade
     * @return an UpgradeInfo instance describing a possible upgrade to input release, or null if not supported.
     */
    public UpgradeInfo createUpgradeInfo(File srcDir);

    /**
     * Performs all necessary actions in order to upgrade current release to input release.
      * @param info UpgradeInfo describing necessary info for upgrade
     * @param fb reference to the status messaging utility (for updating GUI info to user)
     * @throws Exception if something went wrong
     */
    public void upgrade(UpgradeInfo info, IStatusFeedback fb) throws Exception; 

     /**
     * Transforms the contents of the input directory into the output directory.
     * @param inputDirectory the input directory
     * @param outputDirectory the output directory     
     * @param configDirectory the configuration directory
     * @throws Exception if something went wrong
     */
    public void transform(String inputDirectory, String outputDirectory, String configDirectory) throws Exception;
    
    /**
     * Reads the specified source file, sorts the entries into supporting Objects - MaintainanceUnits and InformationModelCollector.
     * Then generates the CREATE/ALTER sql statements which is executed on the database.
     * @param textFileLocation the source file containing the information
     * @throws Exception if something went wrong
     */
    public void readAndInsertMBeanData(String textFileLocation) throws Exception;
    
     /**
     * Reads the specified source file, sorts the entries into supporting Objects - EntityRegister and InformationModelCollector.
     * Then generates the ALTER sql statements which is executed on the database.
     * @param textFileLocation the source file containing the information
     * @throws Exception if something went wrong
     */
    public void readAndInsertRelationData(String textFileLocation) throws Exception;
    
    /**
     * Executes database migration.
     * @param dbProperties the properties describing the Database driver
     * @param fb the status messaging utility
     * @throws Throwable if database migration failed
     */
    public void executeDatabaseMigration(Properties dbProperties, IStatusFeedback fb) throws Throwable;

    /**
     * Performs an eXport of database content to specified destination folder.
     * @param destFolder the folder holding the DB
     * @param fb the status messaging utility
     * @throws Throwable if database export failed
     */
    public void exportDB(File destFolder, IStatusFeedback fb) throws Throwable;

    /**
     * Performs an Import/creation of a new database from file system.  Assumes an embedded database!
     * @param destFolder the folder holding the DB
     * @param fb the status messaging utility
     * @throws Throwable if database import failed
     */
    public void importDB(File destFolder, IStatusFeedback fb) throws Throwable;

    /**
     * Registers a driver to this jvm instance.
     * @param driver  the driver jar file
     * @param driverClass the class name of the driver
     * @throws Exception if failed
     */
    public void registerDriver(File driver, String driverClass) throws Exception;

    /**
     * De-registers an already registered driver from this jvm instance.
     * @param driverClass the class name of the driver to be de-registered
     * @throws Exception if failed
     */
    public void deRegisterDriver(String driverClass) throws Exception;

        /**
         * Writes a signal file to configuration directory indicating that UserSettings should be deleted
         * upon startup of application container.
         * @param fb the status messaging utility
         * @throws java.io.FileNotFoundException
         * @throws java.io.IOException
         */
    public void signalDeletionOfUserSettings(IStatusFeedback fb) throws FileNotFoundException, IOException;
        /**
         * Retrieves a set of legal properties describing currently configured database.
         * @return the properties describing database connection
         */
    public Properties getCurrentDatabaseProperties();

    /**
     * Sets the connection properties for an rdbms in case an external database is integrated.
     * @param properties the rdbms connection properties to set (replacing current)
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void setCurrentDatabaseProperties(Properties properties)
            throws FileNotFoundException, IOException;
}
