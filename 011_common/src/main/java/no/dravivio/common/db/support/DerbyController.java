package no.dravivio.common.db.support;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;

/**
 * Starts and stops the embedded Derby database engine, when the RDBMS properties name Derby as
 * driver ("connection.class" = org.apache.derby.jdbc.EmbeddedDriver). The databases live below
 * the directory of the property "derby.system.home" of the RDBMS properties, else of the system
 * property of that name, else ../datastore/Derby (relative to the working directory bin/); a
 * database is created on its first connection when its URL says ";create=true".
 */
public class DerbyController {

    /** Property naming the directory of the Derby databases. */
    public static final String DERBY_HOME = "derby.system.home";
    /** Default directory of the Derby databases. */
    public static final String DEFAULT_DERBY_HOME = "../datastore/Derby";

    private DerbyController() {
    }

    private static boolean isDerby(Properties props) {
        return null != props && Storage.DRIVER_DERBY.equals(props.getProperty("connection.class"));
    }

    /**
     * Boots the engine; does nothing when Derby is not the driver.
     *
     * @param props the RDBMS properties
     * @param log where to log
     * @throws InitializeException if the engine cannot be booted
     */
    public static void startDerby(Properties props, Logger log) throws InitializeException {
        if (!isDerby(props)) {
            return;
        }
        File home = new File(props.getProperty(DERBY_HOME, System.getProperty(DERBY_HOME, DEFAULT_DERBY_HOME)));
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new InitializeException("Cannot create Derby home " + home.getAbsolutePath());
        }
        System.setProperty(DERBY_HOME, home.getAbsolutePath());
        try {
            // a new instance boots the engine and registers the driver again after a shutdown
            Class.forName(Storage.DRIVER_DERBY).newInstance();
        } catch (Exception e) {
            throw new InitializeException("Cannot start Derby: " + e, e);
        }
        log.info("Derby started, databases in " + home.getAbsolutePath());
    }

    /**
     * Shuts the engine down, closing all its databases; does nothing when Derby is not the
     * driver.
     *
     * @param props the RDBMS properties
     * @param log where to log
     */
    public static void stopDerby(Properties props, Logger log) {
        if (!isDerby(props)) {
            return;
        }
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            // Derby reports a clean engine shutdown with SQL state XJ015
            if ("XJ015".equals(e.getSQLState())) {
                log.info("Derby stopped");
            } else {
                log.warn("Derby shutdown failed", e);
            }
        }
    }
}
