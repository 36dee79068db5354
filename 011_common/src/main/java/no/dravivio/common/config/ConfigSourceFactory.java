package no.dravivio.common.config;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.commons.collections.Closure;

/**
 * Finds config sources by name below the config root (the property "ConfigRoot" of the given
 * properties, else {@link Globals#configRoot}), in the root and its subdirectories. With the class
 * loader in use, a name is first looked for as a class path resource below "res/config/".
 * Sources are shared: one source per name.
 */
public class ConfigSourceFactory {

    /** Property naming the config root directory. */
    public static final String CONFIG_ROOT = "ConfigRoot";

    private static final Logger log = Logger.getLogger();

    private final File rootDir;
    private final boolean usingClassloader;
    private final Map cache = new HashMap();
    private SourceDir root;

    /**
     * @param props properties; may give the config root
     * @param usingClassloader whether sources are looked for on the class path first
     */
    public ConfigSourceFactory(Properties props, boolean usingClassloader) {
        String dir = props != null ? props.getProperty(CONFIG_ROOT) : null;
        this.rootDir = new File(dir != null ? dir : Globals.configRoot);
        this.usingClassloader = usingClassloader;
    }

    public boolean isUsingClassloader() {
        return usingClassloader;
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * @return the monitor that watches the sources for changes
     */
    public UpdateMonitor getUpdateMonitor() {
        return UpdateMonitor.getInstance();
    }

    /**
     * @param sid name of a source
     * @return the source of that name, or null when there is none
     */
    public synchronized ConfigSource getSource(SourceId sid) {
        ConfigSource result = (ConfigSource) cache.get(sid);
        if (result == null) {
            if (usingClassloader) {
                result = classpathSource(sid);
            }
            if (result == null) {
                result = getRoot().createSource(sid, 3);
            }
            if (result != null) {
                cache.put(sid, result);
            }
        }
        return result;
    }

    /**
     * @param file a file
     * @return the source of that file, shared with the source of its name when both are the same
     */
    public synchronized ConfigSource getSource(File file) {
        FileConfigSource fs = new FileConfigSource(file, this);
        SourceId sid = fs.getId();
        ConfigSource cached = (ConfigSource) cache.get(sid);
        if (fs.equals(cached)) {
            return cached;
        }
        if (cached == null) {
            cache.put(sid, fs);
        }
        return fs;
    }

    /**
     * @param template a template, e.g. "mbeans.xml"
     * @return names of all sources below the root that fit the template
     */
    public Set getSourceIds(final SourceId template) {
        final Set result = new LinkedHashSet();
        getRoot().forAllDo(new Closure() {
            public void execute(Object input) {
                SourceId sid = (SourceId) input;
                if (sid.getId() != null && sid.matches(template)) {
                    result.add(sid);
                }
            }
        });
        return result;
    }

    synchronized void removeCachedSource(SourceId sid) {
        cache.remove(sid);
    }

    private synchronized SourceDir getRoot() {
        if (root == null) {
            root = new SourceDir(rootDir, this);
        }
        return root;
    }

    private ConfigSource classpathSource(SourceId sid) {
        String prefix = rootDir.getPath().replace('\\', '/');
        while (prefix.startsWith("../")) {
            prefix = prefix.substring(3);
        }
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        URL url = getClass().getClassLoader().getResource(prefix + sid.getFullName());
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new FileConfigSource(new File(url.toURI()), this);
            } catch (Exception e) {
                log.warn("Cannot use class path resource " + url, e);
            }
        }
        return null;
    }
}
