/*
 * Stand-in for junit.log4j.LoggedTestCase of Log4Unit (a JUnit 3 TestCase that logs through
 * log4j), which no registry serves. Only what the project calls: a constructor with the test
 * name and a log4j configuration file, and info().
 */
package junit.log4j;

import java.io.File;
import java.net.URL;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * A JUnit 3 test case with a log4j logger named after its class.
 */
public abstract class LoggedTestCase extends TestCase {

    /** The logger of the test case. */
    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * @param name the name of the test (method) to run
     * @param configFile log4j properties file: a file, else a class path resource; when neither
     *        is found and log4j has no appender yet, logging (INFO and above) goes to the console
     */
    public LoggedTestCase(String name, String configFile) {
        super(name);
        configure(configFile);
    }

    private static synchronized void configure(String configFile) {
        if (configFile != null) {
            File f = new File(configFile);
            if (f.isFile()) {
                PropertyConfigurator.configure(f.getPath());
                return;
            }
            URL url = LoggedTestCase.class.getClassLoader().getResource(configFile);
            if (url != null) {
                PropertyConfigurator.configure(url);
                return;
            }
        }
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }

    public void info(Object message) {
        logger.info(message);
    }
}
