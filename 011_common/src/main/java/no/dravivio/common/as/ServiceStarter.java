/*
 * Loads a named profile from a services XML file, together with its plugin files and an optional
 * .properties file, and runs the profile's services as one application. create builds one shared
 * instance and makes the profile current. init reports status and applies the security policy.
 * startup creates every service, checks the dependency graph for cycles and then starts the
 * wrappers. shutdown stops the wrappers in reverse order and then cleans up registered singletons.
 * statusFeedback, when set, receives numeric codes at init, once all services are ready, and at
 * shutdown.
 */
package no.dravivio.common.as;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ConfigSourceFactory;
import no.dravivio.common.config.ConfigTypeManagerImpl;
import no.dravivio.common.config.FileConfigSource;
import no.dravivio.common.config.SourceId;

public class ServiceStarter extends DefaultBaseService {
    private static final Logger log = Logger.getLogger();

    private static ServiceStarter instance;

    private ServiceProfile profile = null;

    private ServiceLocator serviceLocator = null;

    private Collection runningServices = new ArrayList();

    private SingletonRegister singletons;

    private ApplicationStatus statusFeedback;

    public ServiceStarter(ServiceProfile profile) {
        this.profile = profile;
    }

    public void setStatusFeedback(ApplicationStatus status) {
        statusFeedback = status;
    }

    /**
     * Only the first call loads anything; later calls return the existing instance and ignore both
     * arguments. Without an explicit file, "<profilename>.services.xml" under the config root
     * replaces the default services file if that file exists.
     */
    public static ServiceStarter create(String configFile, String profilename) {
        if (instance == null) {
            File f = new File(Globals.defaultServicesFile);
            if (configFile != null) {
                f = new File(configFile);
            } else {
                File customFile = new File(Globals.configRoot, profilename + ".services.xml");
                if (customFile.exists())
                    f = customFile;
            }
            ServiceProfile profile = loadServiceProfile(f, profilename, new Properties());

            // Load login modules before the profile is made current
            if (profile != null) {
                // Login modules are set up only when the profile was found, but the current
                // profile is set even when it is null.
                ApplicationRunner.initLoginModules(profilename);
            }
            ApplicationRunner.setCurrentProfile(profile);

            instance = new ServiceStarter(profile);
        }
        return instance;
    }

    public static ServiceProfile loadServiceProfile(File configFile, String profilename, Properties commandLine) {
        return loadServiceProfile(configFile, profilename, commandLine, true);
    }

    /**
     * findIncludes is true only for the top-level call, and plugin files are loaded with false, so
     * a plugin file never triggers a further plugin scan.
     */
    private static ServiceProfile loadServiceProfile(File configFile, String profilename, Properties commandLine,
            boolean findIncludes) {
        ServiceProfile profile = null;

        SourceId template = new SourceId(null, "services", "xml");

        ConfigSourceFactory factory = new ConfigSourceFactory(commandLine, false);
        ConfigSource source;
        // With no file, the source is looked up by profile name through the factory, falling back
        // to a plain "services.xml" source when that one is missing or absent.
        if (configFile != null) {
            source = new FileConfigSource(configFile, factory);
        } else {
            SourceId sid = new SourceId(template, profilename);
            source = factory.getSource(sid);
            if (source == null || !source.exists()) {
                sid = new SourceId("services.xml");
                source = factory.getSource(sid);
            }
        }

        ServicesXmlLoader loader = new ServicesXmlLoader();
        ConfigTypeManagerImpl typeManager = new ConfigTypeManagerImpl(template);
        typeManager.setContainerClass(ApplicationProfile.class.getName());

        ApplicationProfile appProfile = new ApplicationProfile(commandLine);
        appProfile.setSource(source);
        appProfile.setManager(typeManager);

        try {
            loader.load(appProfile, source);
            // Null when the loaded file defines no profile of that name; this is logged as fatal
            // below.
            profile = appProfile.getProfile(profilename);

            // load properties file, if any
            if (configFile != null) {
                File dir = configFile.getParentFile();
                // For profile "test" this reads "test.properties" from the directory that holds
                // the services file.
                File propsFile = new File(dir, profilename + ".properties");
                loadProfileProps(profile, propsFile);
            }
        } catch (IOException ioe) {
            log.error("Failed loading services file " + configFile, ioe);
        }

        if (profile == null) {
            log.fatal("Application \"" + profilename + "\" not defined in " + configFile);
        } else if (configFile != null && profilename != null && findIncludes) {

            // Look for <profile>.*.services.xml plugins
            File parentDir = configFile.getParentFile();
            // Matches "<profilename>.<anything>.services.xml" in the same directory, e.g.
            // "test.db.services.xml" for profile "test". The main "test.services.xml" does not
            // match, because the pattern needs a middle segment between two dots.
            File[] files = ResourceRepository.getInstance().listFiles(parentDir, new FileFilter() {
                public boolean accept(File file) {
                    String name = file.getName();
                    return name.matches(profilename + "\\..*\\.services.xml");
                }
            });
            for (int i = 0; i < files.length; i++) {
                File incFile = files[i];

                // Note; no promises about the loading order
                ServiceProfile incProfile = loadServiceProfile(incFile, profilename, commandLine, false);

                // A plugin's services and properties come after this profile's own in
                // ServiceProfile lookups.
                profile.addPlugin(incProfile);
                log.info("Adding plugin " + incFile.getPath() + " (" + profilename + ")");
            }

        }

        return profile;
    }

    /**
     * Read and apply props in the properties file.
     * 
     * @param profile
     *            A service profile to apply properties to. The properties may
     *            also be set for the system if they're not set already.
     * 
     * @param propsFile
     *            A properties file to scan, typically the <code>.properties</code>
     * 
     *            file accompanying a <code>.services.xml</code> config file.
     */
    private static void loadProfileProps(ServiceProfile profile, File propsFile) {
        if (ResourceRepository.getInstance().exists(propsFile)) {
            File dir = propsFile.getParentFile();
            Properties props = new Properties();
            log.info("Loading props " + propsFile.getPath());
            try {
                try (FileInputStream in = new FileInputStream(propsFile)) {
                    props.load(in);
                }

                if (profile != null) {
                    Properties orgProps = profile.getProperties();
                    Iterator entries = props.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String key = (String) entry.getKey();
                        String val = (String) entry.getValue();

                        // "include" holds a comma-separated list of file names relative to this
                        // file's directory, each loaded recursively when the entry is reached.
                        // Entries are visited in Properties hash order, not file order.
                        if ("include".equals(key)) {
                            StringTokenizer st = new StringTokenizer(val, ",");
                            while (st.hasMoreTokens()) {
                                String fileName = st.nextToken();
                                File toLoad = new File(dir, fileName);
                                loadProfileProps(profile, toLoad);
                            }
                        } else {
                            // Already set system properties are kept
                            if (System.getProperty(key) == null) {
                                // A system property that is already set keeps its value; the file
                                // only fills in missing ones.
                                System.setProperty(key, val);
                            }

                            // First definition wins
                            if (!orgProps.containsKey(key)) {
                                orgProps.setProperty(key, val);
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                log.warn("Failed loading props " + propsFile.getPath(), ioe);
            }
        }
    }

    /**
     * Throws until create has been called.
     */
    public static ServiceStarter getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException("ServiceStarter is not created");
        }
        return instance;
    }

    public ServiceProfile getProfile() {
        return profile;
    }

    public void init(Properties props) {
        super.init(props);

        if (statusFeedback != null) {
            statusFeedback.setStatus(1);
        }
        // Fetched here so that shutdown can clean up singletons. It stays null if init was never
        // called, and shutdown checks for that.
        singletons = SingletonRegister.getInstance();
        initPolicy(profile);
    }

    public void startup() {
        boolean dbg = log.isDebugEnabled();

        Collection services = profile.getServices();

        // An empty profile ends startup before the locator is fetched: super.startup is skipped
        // and status 2 is never reported.
        if (services.isEmpty()) {
            log.fatal("No services in startup file");
            return;
        }

        serviceLocator = ServiceLocator.getInstance();

        if (dbg) {
            log.debug("Starting application:" + profile.getName());

            log.debug("Baseline:" + BuildIdWrapper.getBuildDesc() + " Build date:" + BuildIdWrapper.getBuildDate());
        }

        Iterator iter = services.iterator();

        while (iter.hasNext()) {
            ServiceProperties serviceProps = (ServiceProperties) iter.next();

            if (dbg) {
                log.debug("Starting service:" + serviceProps.getName());
            }

            try {
                String serviceName = serviceProps.getName();
                String className = serviceProps.getClassName();

                Class cl = Class.forName(className);
                BaseService service = null;
                // An interface name yields a ServiceProxy-backed proxy under the service name. Any
                // other class is created through its no-argument constructor and must be a
                // BaseService.
                if (cl.isInterface()) {
                    ServiceProxy serviceProxy = new ServiceProxy(serviceName, new Class[] { cl });
                    service = serviceProxy.getProxy();
                } else {
                    service = (BaseService) cl.newInstance();
                }

                if (service != null) {
                    // The wrapper is what gets started, polled for readiness and shut down, while
                    // the locator binds the bare service under its name.
                    BaseServiceWrapper bs = new BaseServiceWrapper(service, serviceName, serviceProps, serviceLocator);

                    serviceLocator.bind(serviceProps.getName(), service);
                    runningServices.add(bs);
                }

            } catch (Exception ex) {
                // A service that fails to load or create is logged and skipped, and the remaining
                // services are still created.
                log.fatal("Got exception", ex);
            }
        }

        // The cycle check runs after every service is bound but before any wrapper starts. A cycle
        // or unknown dependency ends the JVM.
        detectDeadlocks(services);

        Iterator iter1 = runningServices.iterator();
        while (iter1.hasNext()) {
            BaseServiceWrapper wrapper = (BaseServiceWrapper) iter1.next();
            // Wrappers start in the order they were created, which follows the order of
            // getServices.
            wrapper.startup();
        }

        super.startup();

        if (statusFeedback != null) {
            // Waiting happens on its own thread so startup returns at once. Status 2 is reported
            // only after every wrapper reports ready.
            Thread t = new Thread("StatusFeedbackWaitUntilReady") {
                public void run() {
                    ServiceStarter.this.waitUntilReady();
                    ServiceStarter.this.statusFeedback.setStatus(2);
                }
            };
            t.setPriority(4);
            t.start();
        }
    }

    public void shutdown() {
        if (statusFeedback != null) {
            statusFeedback.setStatus(4);
        }

        log.info("Shutting down application:" + profile.getName());

        if (runningServices != null) {
            // A reversed copy makes the last-started service stop first without reordering
            // runningServices itself.
            List reverse = new ArrayList(runningServices);
            Collections.reverse(reverse);
            Iterator iter = reverse.iterator();
            while (iter.hasNext()) {
                BaseServiceWrapper wrapper = (BaseServiceWrapper) iter.next();
                log.info("Shutting down service:" + wrapper.getName());
                wrapper.shutdown();
            }
        }

        // Singletons are cleaned up only after all services are down.
        if (singletons != null) {
            singletons.cleanUp();
        }
        super.shutdown();

        log.info("Application " + profile.getName() + " stopped");
    }

    public boolean isReady() {
        // With no running services, for example after an empty startup, the loop is skipped and
        // the method returns true.
        if (runningServices.isEmpty() && log.isDebugEnabled()) {
            log.debug("No running services registered!");
        }

        if (runningServices != null) {
            Iterator iter = runningServices.iterator();

            while (iter.hasNext()) {
                BaseServiceWrapper wrapper = (BaseServiceWrapper) iter.next();
                if (!wrapper.isReady()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Waiting for : " + wrapper.getName());
                    }
                    // The first wrapper that is not ready ends the check.
                    return false;
                }
            }
        }
        return true;
    }

    private static void initPolicy(ServiceProfile props) {
        if (props != null) {
            /*
             * If property java.security.policy is set, Java will use
             * alternative policy file.
             */
            String profilename = props.getName();
            // A "<profile name>.policy" file under the config root is named in the
            // java.security.policy system property. This only sets the property and does not
            // reload any policy.
            File policyFile = new File(Globals.configRoot, profilename + ".policy");
            if (policyFile.exists()) {
                String policyPath = policyFile.getPath();
                System.setProperty("java.security.policy", policyPath);
            }

            // policy.provider is read through the profile's merged properties. It must name a
            // java.security.Policy subclass with a no-argument constructor, which is then
            // installed for the whole JVM.
            String policyProvider = props.getProperty("policy.provider");
            if (policyProvider != null) {
                try {
                    Class policyCl = Class.forName(policyProvider);
                    Policy policy = (Policy) policyCl.newInstance();
                    Policy.setPolicy(policy);
                    log.info("Setting policy provider to " + policyProvider);
                } catch (Exception e) {
                    log.error("Failed applying policy provider" + policyProvider, e);
                }
            }
        }
    }

    public void waitUntilReady() {
        // Polls once a second with no timeout, so it blocks for as long as any wrapper stays not
        // ready.
        while (!isReady()) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps each service name to its dependency list, then runs a depth-first search from every
     * service that looks for a path leading back to it.
     */
    private static void detectDeadlocks(Collection services) {
        Map deps = new HashMap();

        Iterator iter = services.iterator();
        while (iter.hasNext()) {
            ServiceProperties props = (ServiceProperties) iter.next();
            deps.put(props.getName(), props.getDepends());
        }

        iter = deps.keySet().iterator();
        try {
            while (iter.hasNext()) {
                String service = (String) iter.next();
                // Each service is both start and target, so a search from it finds only cycles
                // that pass through that service.
                detect(null, service, deps, service);
            }
        } catch (DeadlockException de) {
            log.fatal(de.getMessage() + ": " + de.getStack());
            System.exit(1);
        }
    }

    /**
     * stack holds the current path from the start service, from is the node being expanded, and to
     * is the service a cycle must return to.
     */
    private static void detect(Stack stack, String from, Map deps, String to) throws DeadlockException {
        if (stack == null) {
            stack = new Stack();
        }

        List list = (List) deps.get(from);

        // A name with no entry in deps is a dependency on a service the profile lacks. Example: if
        // A depends on undefined X, the message is "Illegal dependency; X not found" with path "A
        // -> X".
        if (list == null) {
            Stack newStack = new Stack();
            newStack.push(stack.peek());
            newStack.push(from);
            throw new DeadlockException("Illegal dependency; " + from + " not found", newStack);
        }

        stack.push(from);

        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            String nextService = (String) iter.next();
            // Example: A depends on B and B depends on A. From A, A is pushed and B is expanded; B
            // lists A, which equals the target, so the path reported is "A -> B -> A".
            if (nextService.equals(to)) {
                stack.push(to);
                throw new DeadlockException("Deadlock found", stack);
            }
            // Names already on the path are skipped so that a cycle not passing through the target
            // does not recurse forever. Such a cycle is reported when one of its own members is
            // the start.
            if (stack.contains(nextService)) {
                continue;
            }
            detect(stack, nextService, deps, to);
        }

        // Popping on return leaves sibling branches with only their own path on the stack.
        stack.pop();
    }

    /**
     * Carries the path for the fatal log message, where getStack joins it with " -> ".
     */
    private static class DeadlockException extends Exception {
        private static final long serialVersionUID = 1L;

        Stack stack;

        public DeadlockException(String msg, Stack stack) {
            super(msg);
            this.stack = stack;
        }

        public String getStack() {
            StringBuffer sb = new StringBuffer();
            Iterator iter = stack.iterator();
            while (iter.hasNext()) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append(" -> ");
                }
            }
            return sb.toString();
        }
    }

}
