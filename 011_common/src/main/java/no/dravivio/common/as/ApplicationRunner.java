/*
 * Starts a named application profile from the command line. It parses the arguments into
 * properties and installs a log4j hierarchy, then sets up preferences, release info, logging and
 * translation. Last, it loads a service profile and starts its services through ServiceStarter.
 * Process-wide state lives in static fields: the parsed command line, the active profile, the OS
 * login Subject and the watched logging file, which other classes read through the static getters.
 * The static initializer points the JAAS login config property at a default file unless one is
 * already set, and initLoginModules may later replace it with a per-profile file.
 */
package no.dravivio.common.as;

import com.zerog.common.java.util.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.parser.CommandLineParser;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.build.Release;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.prefs.UserPreferencesFactory;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.update.UpdatableFile;
import no.dravivio.common.update.UpdateEvent;
import no.dravivio.common.update.UpdateListener;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootCategory;

/**
 * Bootstrap class used to start up the application.
 */
public class ApplicationRunner {

    /**
     * Name of default thread pool.
     */
    public static final String GLOBAL_THREAD_POOL = "GlobalThreadPool";

    /**
     * True only when the static block below supplied the login config value, which lets
     * initLoginModules overwrite it later.
     */
    private static boolean loginConfigKeySet = false;
    private static final String loginConfigKey = "java.security.auth.login.config";
    private static final String defaultLoginConfig = Globals.configRoot + "login.config"; 
    static {
        // Runs once when the class loads, before main. A value already given for the property, for
        // example with -D, is left as it is.
        Properties sysProps = System.getProperties();
        if (!sysProps.containsKey(loginConfigKey)) {
            sysProps.setProperty(loginConfigKey, defaultLoginConfig);
            loginConfigKeySet = true;
        }
    }
    /**
     * Set only by osLogin after a successful JAAS login; stays null when the profile names no
     * login or the login fails.
     */
    private static Subject osSubject;
    /**
     * Command line properties.
     */
    private static Properties commandLine = new Properties();
    /**
     * Currently active service profile.
     */
    private static ServiceProfile profile;
    /**
     * Logging property file.
     */
    private static String loggingPropsFile = Globals.defaultLoggingPropsFile;

    /**
     * Created lazily by log(). osLogin, createThreadPools, initLoginModules, initSecurityManager
     * and initFeedback read the field directly, so they depend on main having called log()
     * earlier, which it does in the banner lines.
     */
    private static Logger log;

    private static Logger log() {
        if (log == null) {
            log = Logger.getLogger();
        }
        return log;
    }

    /**
     * Reloads log4j from the current loggingPropsFile; a null path leaves the active configuration
     * untouched.
     */
    private static void configureLogging() throws FileNotFoundException {
        if (loggingPropsFile != null) {
            PropertyConfigurator.configure(loggingPropsFile);
        }
    }

    /**
     * Fired by UpdateMonitor when the watched logging file changes. A missing file is only logged
     * as a warning, so the failure stays inside the listener.
     */
    private static UpdateListener loggingConfig = new UpdateListener() {
        public void updated(UpdateEvent evt) {
            log().info("Updating logging configuration");
            try {
                configureLogging();
            } catch (FileNotFoundException ex) {
                log().warn("Could not configure logging: " + ex.getMessage());
            }
        }
    };

    /**
     * Initialize logging subsystem. Use a separate logging property file if
     * possible, otherwise refer to default logging property file.
     *
     * @param profilename name of profile, used to load logging properties
     * @throws EnvironmentException on configuration failure
     */
    private static void initLogging(String profilename) throws EnvironmentException {
        try {
            // user.app is set before any logging configuration is read. It falls back from the
            // user data directory to user.home and then to the home directory.
            File userDataDir = Globals.getUserDataDir();
            if (userDataDir.exists()) {
                System.setProperty("user.app", userDataDir.getAbsolutePath());
            } else {
                System.setProperty("user.app", System.getProperty("user.home", Globals.getHomeDir().getAbsolutePath()));
            }

            // Lookup order: <profile>.logging.properties on disk, then the same name through
            // ResourceRepository, then plain logging.properties through ResourceRepository. For
            // profile "server" the first try is configRoot + "server.logging.properties".
            String propfile = Globals.configRoot + profilename + ".logging.properties";
            File file = new File(propfile);
            if (file.exists()) {
                loggingPropsFile = propfile;
                configureLogging();
            } else {
                URL url = null;
                if (ResourceRepository.getInstance().exists(file)) {
                    url = ResourceRepository.getInstance().getURL(file);
                } else {
                    file = new File(Globals.configRoot + "logging.properties");
                    url = ResourceRepository.getInstance().getURL(file);
                }
                // A missing URL is only reported on stderr, and the hierarchy installed in main
                // keeps its current setup.
                if (url == null) {
                    System.err.println("Failed to retreive URL for logging property file:" + file);
                } else {
                    PropertyConfigurator.configure(url);
                }
            }
            // Whichever file was chosen is watched. The listener reconfigures from
            // the watched file.
            loggingPropsFile = file.getPath();
            UpdatableFile updatable = new UpdatableFile(file);
            updatable.addUpdateListener(loggingConfig);
            UpdateMonitor.getInstance().add(updatable);
        } catch (Exception ex) {
            // Configuration exception
            // Dump environment to logfile
            StringBuffer buffer = new StringBuffer();
            // Any failure above writes every system property as "key:value" lines to dump.log in
            // the user data directory, then is rethrown as EnvironmentException. Errors while
            // writing the dump are swallowed so the original cause is what surfaces.
            buffer.append("Environment:\n");
            Properties props = System.getProperties();
            Set keys = props.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                Object nextKey = iter.next();
                buffer.append(nextKey).append(":");
                buffer.append(props.getProperty((String) nextKey)).append("\n");
            }
            try {
                File f = new File(Globals.getUserDataDir(), "dump.log");
                FileWriter writer = new FileWriter(f);
                writer.write(buffer.toString());
                writer.flush();
                writer.close();
            } catch (Exception ex2) {
                // Ignore
            }
            throw new EnvironmentException(ex.getMessage(), ex);
        }
    }

    private static void initPreferences() {
        // Init preferences system
        String factoryKey = "java.util.prefs.PreferencesFactory";
        // Installs UserPreferencesFactory as the java.util.prefs factory. Any factory configured
        // before is kept under "<custom class name>.platformFactory".
        String customFactory = UserPreferencesFactory.class.getName();
        String origFactory = System.getProperty(factoryKey);
        System.setProperty(factoryKey, customFactory);
        if (origFactory != null) {
            System.setProperty(customFactory + ".platformFactory", origFactory);
        }
    }

    private static void initTranslation() {
        // The locale comes from the language and country keys of locale.properties in the user
        // data directory. A missing file or missing keys give the root locale ("", "").
        File file = new File(Globals.getUserDataDir(), "locale.properties");
        if (file.exists()) {
            Properties properties = PropertiesUtil.loadProperties(file);
            String lang = properties.getProperty("language", "");
            String country = properties.getProperty("country", "");
            Locale locale = new Locale(lang, country);
            TranslationManager.create(locale);
        } else {
            Locale locale = new Locale("", "");
            TranslationManager.create(locale);
        }
    }


    /**
     * Logs in with the named JAAS configuration entry and keeps the Subject for getOsSubject. A
     * LoginException is logged as a warning and leaves osSubject unchanged.
     */
    private static void osLogin(String login) {
        try {
            LoginContext loginContext = new LoginContext(login);
            loginContext.login();
            osSubject = loginContext.getSubject();
        } catch (LoginException e) {
            log.warn("OS login failed", e);
        }
    }

    private static void printUsage() {
        System.out.println("usage: ApplicationRunner [profile] [properties...]");
    }

    /**
     * Obtain Subject used for authorization when running JAAS login modules.
     *
     * @return JAAS Subject object
     */
    public static Subject getOsSubject() {
        return osSubject;
    }

    public static Properties getCommandLineProperties() {
        return commandLine;
    }

    public static ServiceProfile getCurrentProfile() {
        return profile;
    }

    static void setCurrentProfile(ServiceProfile profile) {
        ApplicationRunner.profile = profile;
    }

    /**
     * Main startup function.
     *
     * @param args requires profile to start, optionally properties and property values
     */
    public static void main(String[] args) {
        // A fresh hierarchy with a DEBUG root is installed before anything logs, so loggers
        // obtained afterwards belong to it.
        Hierarchy hierarchy = new Logger.AxxHierarchy(
                new RootCategory(Level.DEBUG));
        RepositorySelector sel = new DefaultRepositorySelector(hierarchy);
        LogManager.setRepositorySelector(sel, null);
        try {
            // A parse error prints the usage line and ends main without starting anything.
            commandLine = CommandLineParser.parse(args);
        } catch (ParseException pe) {
            System.err.println("Failed parsing command line: " + pe.getMessage());
            printUsage();
            return;
        }
        // An empty result, or a "help" or "?" key, only prints usage.
        if (commandLine.isEmpty() || commandLine.containsKey("help") || commandLine.containsKey("?")) {
            printUsage();
        } else {

            // The profile name is the first raw argument, not a parsed property, so it has to come
            // first on the command line.
            String profileToStart = args[0];

            initPreferences();
            Release release = Release.getInstance(profileToStart);
            // EnvironmentException from initLogging is not caught here, so a logging setup failure
            // ends main before any service starts.
            initLogging(profileToStart);
            initTranslation();
            System.out.println("Starting application \"" + profileToStart + "\"");
            log().info("**********************************************************");
            log().info("Starting application \"" + Release.getProductName() + "\"");
            log.info("Release:" + Release.getRelease() + BuildIdWrapper.getVersionLabel() + " ICS:" + Release.getIcs());
            log.info("Baseline:" + BuildIdWrapper.getBuildDesc() + " Build date:" + BuildIdWrapper.getBuildDate());
            log().info("**********************************************************");

            File configFile = null;

            // locate and load system service profiles
            configFile = new File(Globals.defaultServicesFile);
            if (commandLine.containsKey("file")) {
                configFile = new File(commandLine.getProperty("file"));
            } else {
                File custFile = new File(Globals.configRoot, profileToStart + ".services.xml");
                if (ResourceRepository.getInstance().exists(custFile)) {
                    configFile = custFile;
                    initLoginModules(profileToStart);
                }
            }
            if (!ResourceRepository.getInstance().exists(configFile)) {
                configFile = null;
            }
            profile = ServiceStarter.loadServiceProfile(configFile, profileToStart, commandLine);
            // With no matching profile, a fatal message is logged and main returns without
            // starting services.
            if (profile == null) {
                log().fatal("Profile " + profileToStart + " not found in " + configFile);
            } else {
                // Store the product name
                String productName = profile.getProperty("ApplicationRunner.ProductName");
                if (productName != null) {
                    release.setProductName(profileToStart, productName);
                }
                initSecurityManager(profile);
                // createThreadPools reads the profile through getCurrentProfile, so it must run
                // after the profile field is set above.
                createThreadPools();
                ServiceStarter starter = new ServiceStarter(profile);
                ApplicationStatus appStatus = initFeedback(profile);
                if (appStatus != null) {
                    starter.setStatusFeedback(appStatus);
                }
                // A missing or empty ApplicationRunner.Login property skips the OS login.
                String osLogin = profile.getProperty("ApplicationRunner.Login", null);
                if (osLogin != null && !osLogin.equals("")) {
                    osLogin(osLogin);
                }
                // The starter is bound under "ServiceStarter" after startup, which wakes any
                // thread waiting for that name in ServiceLocator.lookup. main then blocks in
                // waitUntilReady before printing the ready line.
                starter.init(null);
                starter.startup();
                ServiceLocator.getInstance().bind("ServiceStarter", starter);
                starter.waitUntilReady();
                System.out.println("Application \"" + starter.getProfile().getName() + "\" is ready");
            }
        }

    }

    private static void createThreadPools() {
        // The pool size defaults to 20. A GlobalThreadPool.threads value of "8" gives 8 threads,
        // while "eight" logs a warning and keeps 20.
        int numThreads = 20;
        String numThreadsString = ApplicationRunner.getCurrentProfile().getProperty(GLOBAL_THREAD_POOL + ".threads", "" + numThreads);
        try {
            numThreads = Integer.parseInt(numThreadsString);
        } catch (NumberFormatException e) {
            log.warn("NumberFormatException in property " + GLOBAL_THREAD_POOL + ".threads. Value was set to:" + numThreadsString + ". Rollback to default:" + numThreads);
        }
        AxxThreadPoolFactory.create(GLOBAL_THREAD_POOL, numThreads);
        // The factory is registered with SingletonRegister after the global pool has been created.
        SingletonRegister.getInstance().add(AxxThreadPoolFactory.getInstance());
    }

    /**
     * Points the JAAS config at <profile>.login.config from ResourceRepository, but only if that
     * file exists and the property is unset, was set by the static block, or still holds the
     * default. A value set some other way is kept.
     */
    public static void initLoginModules(String profilename) {
        File loginModuleFile = new File(Globals.configRoot, profilename + ".login.config");
        String existingKey = System.getProperty(loginConfigKey);
        if (ResourceRepository.getInstance().exists(loginModuleFile) &&
                (loginConfigKeySet || existingKey == null || existingKey.equals(defaultLoginConfig))) {
            URL url = ResourceRepository.getInstance().getURL(loginModuleFile);
            if (url == null) {
                log.error("Failed to get URL for login module:" + loginModuleFile);
            } else {
                // The property receives the URL in string form, so the config may live inside the
                // resource repository rather than as a plain file.
                System.getProperties().setProperty(loginConfigKey, url.toString());
                log().info("Reading login module config from " + url);
            }
        }
    }

    /**
     * @return product id built from product name, release and version label
     * (or ICS), with spaces removed
     */
    public static String getProductId() {
        String productName = Release.getProductName();
        String release = Release.getRelease();
        String versionLabel = BuildIdWrapper.getVersionLabel();
        String ics = Release.getIcs();

        StringBuffer sb = new StringBuffer();
        sb.append(productName);
        if (release != null) {
            sb.append("-").append(release);
            if (versionLabel != null && !"".equals(versionLabel) && !"null".equals(versionLabel)) {
                sb.append("-").append(versionLabel);
            } else if (ics != null) {
                sb.append("-").append(ics);
            }
        }
        String prodId = sb.toString();
        prodId = prodId.replace(" ", "");
        return prodId;
    }

    private static void initSecurityManager(ServiceProfile profile) {
        // The SecurityManager property names a class with a public no-arg constructor. It is
        // installed only when none is present, and any failure to load or create it is thrown as
        // EnvironmentException.
        String secManCl = profile.getProperty("SecurityManager", null);
        if (System.getSecurityManager() == null) {
            if (secManCl != null) {
                try {
                    Class cl = Class.forName(secManCl);
                    SecurityManager sm = (SecurityManager) cl.newInstance();
                    System.setSecurityManager(sm);
                } catch (Exception e) {
                    throw new EnvironmentException("Unable to install SecurityManager " + secManCl, e);
                }
            }
        } else {
            log.info("SecurityManager already installed: " + System.getSecurityManager().getClass().getName());
        }
    }

    /**
     * ApplicationRunner.TrayIcon names an ApplicationStatus class. Any Throwable while loading it,
     * including errors, is logged and yields null, so startup goes on without status feedback.
     */
    private static ApplicationStatus initFeedback(ServiceProfile profile) {
        ApplicationStatus result = null;
        String clName = profile.getProperty("ApplicationRunner.TrayIcon");
        if (clName != null) {
            try {
                Class cl = Class.forName(clName);
                result = (ApplicationStatus) cl.newInstance();
            } catch (Throwable e) {
                log.warn("Failed to init tray feedback", e);
            }
        }
        return result;
    }


}
