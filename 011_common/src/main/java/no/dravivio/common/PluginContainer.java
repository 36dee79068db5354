package no.dravivio.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugins of one kind found by the {@link PluginManager}: plugin ids and their classes, found
 * below a package and assignable to a plugin class. Plugins are created on first use, one
 * instance per container.
 */
public class PluginContainer {

    private static final Logger log = Logger.getLogger();

    private static final String PLUGINCLASS = "pluginclass";
    private static final String OWNERCLASS = "ownerclass";
    private static final String PACKAGE = "package";
    private static final String PLUGINS = "plugins";
    private static final String ID = "id";
    private static final String CLASS = "class";

    private final String name;
    private final String pluginClass;
    private final String ownerClass;
    private final String packageName;
    /** Plugin id to class name, in the order found. */
    private final Map classes = new LinkedHashMap();
    /** Plugin id to created instance. */
    private final Map instances = new HashMap();

    /**
     * @param name container id
     * @param pluginClass class or interface every plugin is assignable to
     * @param ownerClass class the plugins bind to, or null
     * @param packageName package the plugins are searched in
     */
    public PluginContainer(String name, String pluginClass, String ownerClass, String packageName) {
        this.name = name;
        this.pluginClass = pluginClass;
        this.ownerClass = ownerClass;
        this.packageName = packageName;
    }

    /**
     * Restores a container saved by {@link #getParams(Env)}.
     *
     * @param env the saved container
     * @param name container id
     */
    public PluginContainer(Env env, String name) {
        this(name, env.getString(PLUGINCLASS), env.getString(OWNERCLASS), env.getString(PACKAGE));
        ArrayList list = env.getList(PLUGINS);
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Env) {
                    Env e = (Env) o;
                    addPlugin(e.getString(ID), e.getString(CLASS));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public String getOwnerClass() {
        return ownerClass;
    }

    public String getPackage() {
        return packageName;
    }

    /**
     * @param id plugin id
     * @param className class of the plugin
     */
    public synchronized void addPlugin(String id, String className) {
        if (id != null && className != null) {
            classes.put(id, className);
        }
    }

    /**
     * @param id plugin id
     * @return the plugin, created on first use; null when unknown or not creatable
     */
    public synchronized Object getPlugin(String id) {
        Object plugin = instances.get(id);
        if (plugin == null) {
            String className = (String) classes.get(id);
            if (className != null) {
                try {
                    plugin = Class.forName(className).newInstance();
                    if (plugin instanceof IPlugin) {
                        ((IPlugin) plugin).initPlugin();
                    }
                    instances.put(id, plugin);
                } catch (Throwable t) {
                    log.error("Failed creating plugin " + id + ": " + className, t);
                    plugin = null;
                }
            }
        }
        return plugin;
    }

    /**
     * @return all plugins, in the order found
     */
    public synchronized ArrayList getPlugins() {
        return getPlugins((String[]) classes.keySet().toArray(new String[classes.size()]));
    }

    /**
     * @param ids plugin ids
     * @return the plugins of these ids that exist, in the order of ids
     */
    public synchronized ArrayList getPlugins(String[] ids) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            Object plugin = getPlugin(ids[i]);
            if (plugin != null) {
                list.add(plugin);
            }
        }
        return list;
    }

    /**
     * @return a container with the same plugins and no instances created yet
     */
    public synchronized PluginContainer getClone() {
        PluginContainer pc = new PluginContainer(name, pluginClass, ownerClass, packageName);
        pc.classes.putAll(classes);
        return pc;
    }

    /**
     * @param env Env to fill, or null for a new one
     * @return the container as an Env, as read by {@link #PluginContainer(Env, String)}
     */
    public synchronized Env getParams(Env env) {
        if (env == null) {
            env = new Env();
        }
        env.set(PLUGINCLASS, pluginClass);
        if (ownerClass != null) {
            env.set(OWNERCLASS, ownerClass);
        }
        env.set(PACKAGE, packageName);
        ArrayList list = new ArrayList();
        for (Iterator i = classes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Env e = new Env();
            e.setObject(ID, entry.getKey());
            e.setObject(CLASS, entry.getValue());
            list.add(e);
        }
        env.set(PLUGINS, list);
        return env;
    }
}
