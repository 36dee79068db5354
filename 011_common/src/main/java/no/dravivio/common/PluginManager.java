/*
 * Discovers plugin classes by scanning jars or class directories and records them per plugin
 * container, then persists the result as XML under the user data directory. create() runs the
 * setup once on a shared thread pool: it reads the settings file, loads saved containers through
 * setParams, scans for classes, and finally wakes any caller blocked in getInstance. Every scan
 * visits only the containers in currentScanTargets and sends each loadable candidate class to
 * checkClass, which adds qualifying plugins to their container. Scan results are saved through
 * saveXML and getParams, which also write the settings back.
 */
package no.dravivio.common;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Pattern;

import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;

public class PluginManager implements IEnvParam, ICleanUp {
    private static final Logger log = Logger.getLogger(no.dravivio.common.PluginManager.class);

    /**
     * Keys used inside the saved data Env: JARS holds per-jar scan timestamps, and CONTAINERS
     * holds one sub-Env per container, keyed by container name.
     */
    private static final String JARS = "jars";
    private static final String CONTAINERS = "plugincontainers";
    private static final String TIMESTAMP = "timestamp";
    private static final File CONFIGROOT = Globals.getUserDataDir();

    /**
     * Keys and defaults for the settings file; pluginFile and libDir are static and are replaced
     * by readSettings with the saved or configured values.
     */
    private static final String SETTINGSFILE = "PluginManagerSettings.xml";
    private static final String PLUGINFILE = "pluginfile";
    private static final String LIBDIR = "libdir";
    private static final String SCANCLASSES = "scanclasses";
    private static String pluginFile = "PluginManagerData.xml";
    private static String libDir = "../lib/";
    /**
     * Read from the settings and written back by writeSettings; create and getPluginContainer
     * consult settings.getBoolean(SCANCLASSES) directly rather than this field.
     */
    private boolean scanClasses = false;
    /**
     * Holds the absolute path, with forward slashes, of the classpath directory most recently
     * visited by scanClassPathDirs.
     */
    private String classDir = null;
    private static final char DOT = '.';
    private static final char SLASH = '/';
    private static final char BACKSLASH = '\\';


    /**
     * jarEnv maps a jar name without ".jar" to an Env holding its last scanned timestamp; settings
     * is the Env read from SETTINGSFILE.
     */
    private Env jarEnv;
    private Env settings;
    private HashMap pluginContainers;
    /**
     * The containers the next scan visits. create fills it with all loaded containers, while the
     * lookup-or-create getPluginContainer replaces it with just the new one.
     */
    private ArrayList currentScanTargets;

    /**
     * Built eagerly but left empty; its maps and settings are only filled by the task that
     * create() submits.
     */
    private static final PluginManager instance = new PluginManager();

    /**
     * Both flags are read and written only while holding initializerMonitor, which getInstance
     * also uses to wait for initialization to finish.
     */
    private static boolean initialized = false;
    private static boolean isInitializing = false;

    private static Object initializerMonitor = new Object();

    private PluginManager() {
    }

    public static void create() {
        synchronized (initializerMonitor) {
            // Set before the task is submitted, so a getInstance call made right after create()
            // waits instead of returning the half-built instance.
            isInitializing = true;
        }
        AxxThreadPool globalThreadPool =
                AxxThreadPoolFactory.get("GlobalThreadPool");

        Runnable initTask = new Runnable() {
            public void run() {
                // Must exist before setParams runs, because setParams puts the loaded containers
                // into this map.
                instance.pluginContainers = new HashMap();

                // Read settings file first!
                instance.readSettings();

                // Then read data.
                instance.setParams(new Env(new File(CONFIGROOT, pluginFile).getPath(), false));
                instance.currentScanTargets =
                        new ArrayList(instance.pluginContainers.values());
                // With no saved containers nothing is scanned, and the flags are still set below
                // so waiting callers are released.
                if (instance.currentScanTargets.size() > 0) {
                    // Passing true only matters to the timestamp-based jar scan; the scan itself
                    // ends with saveXML, so the data file is rewritten here.
                    instance.scanClassFiles(true);


                    if(instance.settings.getBoolean(SCANCLASSES)) {
                        instance.scanClassPathDirs();
                    }
                }
                // Notifying under the same monitor that guards the flags lets every thread blocked
                // in getInstance recheck the loop condition and return.
                synchronized (initializerMonitor) {
                    initialized = true;
                    isInitializing = false;
                    initializerMonitor.notifyAll();
                }
            }
        };

        globalThreadPool.invokeLater(initTask);
    }

    private void readSettings() {
        settings = new Env(new File(CONFIGROOT, SETTINGSFILE).getPath(), false);
        pluginFile = settings.getString(PLUGINFILE, pluginFile);
        scanClasses = settings.getBoolean(SCANCLASSES);
        // An empty settings file means no saved settings, so the scan folders come from the
        // bundled folder list and are joined with commas. For example, entries "a" and "b" give
        // libDir "a,b", which the comma-separated jar scan splits again.
        if (settings.size() == 0) {
            Env tmp = new Env("../res/config/PluginManagerFolders.xml", false);
            ArrayList folders = tmp.getList("pluginmanager.scan");
            StringBuffer buf = new StringBuffer();
            int num = folders.size();
            for (int i = 0; i < num; i++) {
                Env e = (Env) folders.get(i);
                buf.append(e.getString("folder"));
                if (i < num - 1)
                    buf.append(",");
            }
            libDir = buf.toString();
            System.out.println(tmp);
        } else
            libDir = settings.getString(LIBDIR, libDir);
    }

    private void writeSettings() {
        // Nothing is written when the directory is read-only, so settings changed in memory are
        // lost silently.
        if (CONFIGROOT.canWrite()) {
            settings.set(PLUGINFILE, pluginFile);
            settings.set(LIBDIR, libDir);
            settings.set(SCANCLASSES, scanClasses);
            settings.save(new File(CONFIGROOT, SETTINGSFILE).getPath());
        }
    }

    public static PluginManager getInstance() {
        synchronized (initializerMonitor) {
            // If create() has not run, the instance is returned at once with pluginContainers and
            // settings still null. An interrupt does not end the wait; it is restored once the
            // wait is over.
            boolean interrupted = false;
            while (!initialized && isInitializing) {
                try {
                    initializerMonitor.wait();
                } catch (InterruptedException ignore) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            return instance;
        }
    }

    /**
     * Returns null both for an unknown id and before initialization has created the container map.
     */
    public PluginContainer getPluginContainer(String id) {
        if (pluginContainers != null) {
            Object o = pluginContainers.get(id);
            return o != null ? (PluginContainer) o : null;
        }
        return null;
    }

    /**
     * Gets a plugincontainer. If not found, it is created and added
     *
     * @param id          String
     * @param pluginClass String
     * @param ownerClass  String
     * @param packageName String
     * @return PluginContainer
     */
    public PluginContainer getPluginContainer(final String id,
                                              final String pluginClass,
                                              final String ownerClass,
                                              String packageName) {
        // A null package falls back to a fixed default, and the package decides which classes the
        // scans consider.
        if (packageName == null)
            packageName = "no.dravivio.client.appl";
        PluginContainer pc = getPluginContainer(id);
        // Only a newly created container triggers scanning, and only that container is scanned,
        // because currentScanTargets is replaced by a one-element list. Existing containers are
        // returned without rescanning.
        if (pc == null) {
            addPluginContainer(pc = new PluginContainer(id, pluginClass, ownerClass, packageName));
            currentScanTargets = new ArrayList();
            currentScanTargets.add(pc);
            scanClassFiles(false);
            if (settings.getBoolean(SCANCLASSES)) {
                instance.scanClassPathDirs();
            }
        }
        // Callers get a copy from getClone, not the stored container.
        return pc.getClone();
    }


    /**
     * Adds a plugin container
     *
     * @param pc PluginContainer
     */
    public void addPluginContainer(PluginContainer pc) {
        if (pluginContainers != null)
            pluginContainers.put(pc.getName(), pc);
    }

    private void scanClassPathDirs() {
        // A null or empty target list makes this a no-op, so no classpath directory is even
        // listed.
        if(currentScanTargets!=null&&currentScanTargets.size()>0) {
            String classPath = System.getProperty("java.class.path");
            // Entries are split on the platform path separator. Only directories are scanned here;
            // jar entries fail isDirectory.
            StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                // Backslashes are turned into forward slashes so Windows paths and the package
                // path built below use one separator.
                s=s.replace(BACKSLASH, SLASH);
                try {
                    File f = new File(s);
                    if (f.isDirectory()) {
                        classDir = f.getAbsolutePath();
                        classDir=classDir.replace(BACKSLASH, SLASH);

                        Iterator i = currentScanTargets.iterator();
                        while(i.hasNext()) {
                            PluginContainer pc = (PluginContainer) i.next();
                            // The package becomes a relative path, for example "no.dravivio.a"
                            // becomes "no/dravivio/a", and scanDir walks that directory
                            // recursively. A package that does not exist as a directory yields
                            // null listings and no classes.
                            String p = pc.getPackage().replace(DOT, SLASH);
                            File pkg = new File(classDir +SLASH+p);
                            scanDir(pkg, pc);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Recursively loads every top-level class file under dir and hands it to checkClass; listFiles
     * returns null for a missing or unreadable directory, which both loops tolerate.
     */
    private void scanDir(final File dir, PluginContainer pc) {
        File[] subDirs = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        File[] classes = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Names containing '$' are nested or anonymous classes and are skipped.
                return f.getName().endsWith(".class") && f.getName().indexOf(
                        '$') == -1;
            }
        });
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                // The class name is cut out of the dotted absolute path, starting where the
                // package name first occurs. For example "/x/cls/no/dravivio/a/Foo.class" becomes
                // ".x.cls.no.dravivio.a.Foo.class", and with package "no.dravivio" this yields
                // "no.dravivio.a.Foo" after the 6-character ".class" suffix is dropped.
                String s = classes[i].getAbsolutePath().replace(BACKSLASH, DOT).replace(SLASH, DOT);
                int idx = s.indexOf(pc.getPackage());
                String c = s.substring(idx, s.length() - 6);
                try {
                    // A class that fails to load or check is printed and skipped, so one bad file
                    // does not stop the directory walk.
                    Class cl = Class.forName(c);
                    checkClass(pc, cl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (subDirs != null) {
            for (int j = 0; j < subDirs.length; j++) {
                scanDir(subDirs[j], pc);
            }
        }

    }

    private void scanClassFiles(boolean newOnly) {
        // get the classfile map from the repository
        Set classFiles = ClassRepository.getInstance().getFiles();

        // The repository's known class file names are preferred; only when it holds none does the
        // scan fall back to the jars on the class loader's classpath.
        if (classFiles.size() == 0) {
            scanJars(newOnly);
        } else {
            Iterator scanIter = currentScanTargets.iterator();

            while (scanIter.hasNext()) {
                PluginContainer currentContainer = (PluginContainer)scanIter.next();
                String packageName = currentContainer.getPackage();


                Pattern regExPattern = null;

                // A '*' after the first character turns the package into a regex matched against
                // the whole entry. For example, "no.dravivio.*" becomes no\.dravivio\..*\.class
                // and matches "no.dravivio.a.Foo.class". A leading '*' is handled below as in
                // scanJar.
                if (packageName.indexOf('*') > 0) {
                    String regExTest = packageName.replaceAll("\\.", "\\\\.");
                    regExTest = regExTest.replaceAll("\\*", ".*");
                    regExTest += "\\.class";
                    regExPattern = Pattern.compile(regExTest);
                }
                Iterator classIterator = classFiles.iterator();
                while (classIterator.hasNext()) {
                    String entryName = (String) classIterator.next();
                    Class classForEntry = null;
                    boolean match = false;
                    if (regExPattern != null) {
                        match = regExPattern.matcher(entryName).matches();
                    } else {
                        // Without a regex, a leading '*' means the rest of the package may appear
                        // anywhere in the entry name; otherwise the entry must start with the
                        // package name.
                        match = ((packageName.startsWith("*") &&
                                  entryName.indexOf(packageName.substring(1)) > -1) ||
                                 entryName.startsWith(packageName)) &&
                                entryName.endsWith(".class");
                    }


                    if (match && entryName.indexOf('$') == -1) {
                        try {
                            if (classForEntry == null) {
                                // Entry names here are dotted class names ending in ".class", so
                                // dropping 6 characters leaves the fully qualified name for
                                // Class.forName.
                                String name = entryName.substring(0,
                                        entryName.length() - 6);
                                classForEntry = Class.forName(name);
                            }
                            checkClass(currentContainer, classForEntry);
                        } catch (Throwable ex) {
                            // Throwable is caught so linkage errors from classes with missing
                            // dependencies are only logged and the scan goes on.
                            log.warn(ex);
                        }
                    }
                }
            }
        }
        // Reached on both paths, so the data file and settings are saved after every scan when the
        // directory is writable.
        saveXML();
    }

    private void scanJars(boolean newOnly) {
        ClassLoader classLoader = Thread.currentThread().
                getContextClassLoader();
        // Only a URLClassLoader exposes its URLs; with any other context class loader no jar is
        // scanned and nothing is logged.
        if (classLoader instanceof URLClassLoader) {
            URLClassLoader ucl = (URLClassLoader) classLoader;
            URL[] urls = ucl.getURLs();
            URL[] resolved = null;
            try {
                // If resolving fails, the URLs reported by the loader are used unchanged.
                resolved = ClasspathResolver.getClasspath(urls);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (resolved != null) {
                urls = resolved;
            }

            List jarUrl = new ArrayList();
            for (int i = 0; i < urls.length; i++) {
                URL url = urls[i];
                // Only URLs whose file part ends in ".jar" are kept; directory entries of the
                // classpath are left to scanClassPathDirs.
                if(url.getFile().endsWith(".jar"))
                    jarUrl.add(url);
            }

            if (jarUrl.size() == 0) {
                log.fatal("Unable to detect plugin jars in classpath");
            } else {
                for (int i = 0; i < jarUrl.size(); i++) {
                    scanJar((URL) jarUrl.get(i),currentScanTargets);
                }
            }
        }
    }


    /**
     * Scans for a specified collection of PluginContainers for the given JAR
     *
     * @param url a URL
     * @param conts a collection of PluginContainers
     */
    private void scanJar(URL url, Collection conts) {
        try {
            // The "jar:" prefix and "!/" suffix form a URL naming the root of the archive, so the
            // connection can return the JarFile to enumerate.
            URL jarURL = new URL("jar:" + url.toExternalForm() + "!/");
            JarURLConnection jarConnection =
                    (JarURLConnection) jarURL.openConnection();
            Enumeration entries = jarConnection.getJarFile().entries();

            while (entries.hasMoreElements()) {
                // Entry paths use '/', so replacing it with '.' turns "no/dravivio/a/Foo.class"
                // into "no.dravivio.a.Foo.class", comparable with a dotted package.
                String entryName =
                        ((JarEntry) entries.nextElement()).getName().replace(
                                '/', '.');

                Iterator i = conts.iterator();

                while (i.hasNext()) {
                    PluginContainer currentContainer = (PluginContainer) i.next();

                    String packageName = currentContainer.getPackage();

                    // Each package name must be non-empty, since its first character is read to
                    // detect the leading '*' wildcard.
                    if (((packageName.charAt(0) == '*' &&
                          entryName.indexOf(packageName.substring(1)) > -1) ||
                         entryName.startsWith(packageName)) &&
                            entryName.endsWith(".class") &&
                            entryName.indexOf('$') == -1) {
                        String name = entryName.substring(0, entryName.length() - 6);
                        try {
                            Class c = Class.forName(name);
                            checkClass(currentContainer, c);
                        } catch (Throwable ex) {
                            log.warn(ex);
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Can't scan JAR file: ", e);
        }
    }

    /**
     * Scans every jar in each comma-separated directory in libDir, and saves after each directory.
     */
    private void scanJarsDepcr(boolean newOnly) {
        String dirs[] = libDir.split(",");
        for (int j = 0; j < dirs.length; j++) {

            File libdir = new File(dirs[j]);
            File[] jarfiles = libdir.listFiles(new FilenameFilter() {
                public boolean accept(File f, String s) {
                    return s.endsWith(".jar");
                }
            });
            if (jarfiles == null)
                log.fatal("Unable to detect plugin jars in [" +
                        libdir.getAbsolutePath() + "]");
            else {
                // The java.util.jar logger is raised to SEVERE while jars are opened and put back
                // to its previous level afterwards.
                java.util.logging.Logger logger = java.util.logging.Logger.
                        getLogger("java.util.jar");
                Level orgLevel = logger.getLevel();
                logger.setLevel(Level.SEVERE);
                for (int i = 0; i < jarfiles.length; i++) {
                    if (!newOnly)
                        scanJar(jarfiles[i], currentScanTargets);
                    else {
                        // The jar name without its 4-character ".jar" suffix is the key into
                        // jarEnv, matching the key scanJar(File) stores.
                        Env e = jarEnv.getEnv(jarfiles[i].getName().substring(
                                0, jarfiles[i].getName().length() - 4));
                        // In new-only mode a jar is rescanned when it has no record, or when its
                        // file is newer than the recorded timestamp and there are targets to scan.
                        if (e == null ||
                                ((e.getLong(TIMESTAMP) <
                                        jarfiles[i].lastModified()) &&
                                        currentScanTargets.size() > 0))
                            scanJar(jarfiles[i], currentScanTargets);
                    }
                }
                logger.setLevel(orgLevel);
            }
            saveXML();
        }
    }

    /**
     * Scans for a specified collection of PluginContainers for the given JAR
     * and records its timestamp
     *
     * @param f a JAR file
     * @param conts a collection of PluginContainers
     */
    private void scanJar(File f, Collection conts) {
        try {
            JarFile file = new JarFile(f);
            Enumeration entries = file.entries();
            while (entries.hasMoreElements()) {
                String entryName =
                        ((JarEntry) entries.nextElement()).getName().replace(
                                '/', '.');

                Iterator i = conts.iterator();

                while (i.hasNext()) {
                    PluginContainer currentContainer =
                            (PluginContainer) i.next();
                    String packageName = currentContainer.getPackage();

                    if (((packageName.charAt(0) == '*' &&
                          entryName.indexOf(packageName.substring(1)) > -1) ||
                         entryName.startsWith(packageName)) &&
                            entryName.endsWith(".class") &&
                            entryName.indexOf('$') == -1) {
                        String name = entryName.substring(0,
                                entryName.length() - 6);
                        try {
                            Class c = Class.forName(name);
                            checkClass(currentContainer, c);
                        } catch (Throwable ex) {
                            log.warn(ex);
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Can't scan JAR file: ", e);
        }
        // The timestamp is recorded even when the jar could not be read, so a later new-only scan
        // skips it until the file changes.
        Env scanned = new Env();
        scanned.set(TIMESTAMP, new Long(f.lastModified()));
        jarEnv.set(f.getName().substring(0, f.getName().length() - 4), scanned);
    }

    /**
     * Checks if a class is a plugin and adds it to the supplied PluginContainer if it is
     *
     * @param pc PluginContainer
     * @param cls Class
     */
    private void checkClass(PluginContainer pc, Class cls) {
        try {
            // Both the plugin base type and the optional owner type are loaded by name each time,
            // and a failure here is logged as a plugin error for the candidate class.
            Class pluginClass = Class.forName(pc.getPluginClass());
            Class ownerClass = null;
            if (pc.getOwnerClass() != null)
                ownerClass = Class.forName(pc.getOwnerClass());

            // Only a public, concrete, non-interface subtype of the plugin type qualifies, because
            // it is instantiated through its public no-argument constructor to read its id and
            // bindings.
            if (!cls.isInterface() && pluginClass.isAssignableFrom(cls) &&
                    Modifier.isPublic(cls.getModifiers()) &&
                    !Modifier.isAbstract(cls.getModifiers())) {
                Object obj = cls.newInstance();
                IPlugin plugin = (IPlugin) obj;
                Class[] bindings = plugin.getPluginBindings();
                // When the plugin declares bindings and the container names an owner, the plugin
                // is added only if some binding is a supertype of the owner, and at most once. If
                // either is null it is added without that check.
                if (bindings != null && ownerClass != null) {
                    for (int j = 0; j < bindings.length; j++) {
                        if (bindings[j].isAssignableFrom(ownerClass)) {
                            pc.addPlugin(plugin.getPluginId(), cls.getName());
                            return;
                        }
                    }
                } else {
                    pc.addPlugin(plugin.getPluginId(), cls.getName());
                }
            }
        } catch (Throwable t) {
            log.error("Plugin error: " + cls.getName(), t);
        }
    }


    /**
     * Writes the data file from getParams and then the settings file, both only when the
     * configuration directory is writable.
     */
    public void saveXML() {
        if (CONFIGROOT.canWrite()) {
            getParams(null).save(new File(CONFIGROOT, pluginFile).getPath());
            writeSettings();
        }
    }

    public void cleanUp() {

    }

    /**
     * Builds or fills an Env holding the jar timestamps and one sub-Env per container from its own
     * getParams. The container map must already exist, so this needs initialization to have run.
     */
    public Env getParams(Env env) {
        if (env == null) {
            env = new Env();
        }

        env.set(JARS, jarEnv);
        Iterator i = pluginContainers.values().iterator();
        Env conts = new Env();
        while (i.hasNext()) {
            PluginContainer pc = (PluginContainer) i.next();
            conts.set(pc.getName(), pc.getParams(null));
        }
        env.set(CONTAINERS, conts);

        return env;
    }

    /**
     * A null Env changes nothing. Otherwise jarEnv always ends up non-null, and each saved
     * container is rebuilt from its sub-Env and put into the map under its key, replacing any
     * container with the same name.
     */
    public void setParams(Env env) {
        if (env != null) {
            jarEnv = env.getEnv(JARS);
            if (jarEnv == null)
                jarEnv = new Env();

            Env conts = env.getEnv(CONTAINERS);
            if (conts != null) {
                for (Iterator i = conts.keyIterator(); i.hasNext(); ) {
                    String key = i.next().toString();
                    Env e = conts.getEnv(key);
                    pluginContainers.put(key,
                            new PluginContainer(e, key));

                }
            }
        }
    }
}
