package no.dravivio.common;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Logger of the application, a log4j 1.2 logger. Logger names are class names without the
 * leading "no.dravivio." (class no.dravivio.common.Env logs as "common.Env"), so the logging
 * configuration names categories like "common.db" or "im.AXXEDGE".
 */
public class Logger extends org.apache.log4j.Logger {

    /** Package prefix left out of logger names. */
    private static final String ROOT_PACKAGE = "no.dravivio.";

    private static final String FQCN = Logger.class.getName();

    /** Creates loggers of this class. */
    private static final LoggerFactory FACTORY = new LoggerFactory() {
        public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
            return new Logger(name);
        }
    };

    /**
     * Creates a logger; use the getLogger methods.
     *
     * @param name logger name
     */
    protected Logger(String name) {
        super(name);
    }

    /**
     * Gets the logger of the calling class.
     *
     * @return logger named after the caller's class
     */
    public static Logger getLogger() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String className = stack.length > 1 ? stack[1].getClassName() : "root";
        return getLogger(nameOf(className));
    }

    /**
     * Gets the logger of a class.
     *
     * @param cl the class
     * @return logger named after the class
     */
    public static Logger getLogger(Class cl) {
        return getLogger(nameOf(cl.getName()));
    }

    /**
     * Gets the logger of a name.
     *
     * @param name logger name
     * @return the logger
     */
    public static Logger getLogger(String name) {
        org.apache.log4j.Logger logger = LogManager.getLogger(name, FACTORY);
        if (logger instanceof Logger) {
            return (Logger) logger;
        }
        // The repository already holds a plain log4j logger of this name (its factory is not
        // ours): log through a logger below it, which takes its level and appenders.
        Logger child = new Logger(name);
        child.parent = logger;
        child.repository = logger.getLoggerRepository();
        return child;
    }

    /**
     * @return the log4j logger that does the logging (this logger itself)
     */
    public org.apache.log4j.Logger getLog4jLogger() {
        return this;
    }

    /**
     * Logs a message at INFO level together with the place it was called from.
     *
     * @param message the message
     */
    public void infoWhere(Object message) {
        if (isInfoEnabled()) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String where = stack.length > 1 ? stack[1].toString() : "?";
            forcedLog(FQCN, Level.INFO, message + " [at " + where + "]", null);
        }
    }

    private static String nameOf(String className) {
        if (className.startsWith(ROOT_PACKAGE)) {
            return className.substring(ROOT_PACKAGE.length());
        }
        return className;
    }

    /**
     * Logger hierarchy that makes every logger a {@link Logger}, also the loggers that a
     * configurator creates with its own factory.
     */
    public static class AxxHierarchy extends Hierarchy {

        /**
         * @param root the root logger
         */
        public AxxHierarchy(org.apache.log4j.Logger root) {
            super(root);
        }

        public org.apache.log4j.Logger getLogger(String name) {
            return super.getLogger(name, FACTORY);
        }

        public org.apache.log4j.Logger getLogger(String name, LoggerFactory factory) {
            return super.getLogger(name, FACTORY);
        }
    }
}
