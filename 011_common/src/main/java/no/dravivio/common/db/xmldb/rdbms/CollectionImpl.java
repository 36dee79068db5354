package no.dravivio.common.db.xmldb.rdbms;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.modules.XMLResourceImpl;

import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.FastHashMap;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.BinaryResource;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.sdk.SimpleCollection;

/**
 *
 * Title: CollectionImpl<br />
 * Description: Implementation of the SimpleCollection class, and thus also org.xmldb.api.base.Collection.
 * This is the database driver between the application and the RDBMS.<br />
 */
public class CollectionImpl extends SimpleCollection {
    /**
     * Maps each supported content class to the plugin that stores it. If two plugins list the same
     * class, the one inserted later replaces the earlier one.
     */
    private Map plugMap;
    /**
     * Plugins in insertion order, each listed once. First-wins lookups (getResource, query,
     * createObject) and list-wide operations walk this order.
     */
    private List plugList;				// protected interface implementations
    private org.xmldb.api.base.Database parent;		// parent Database
    private String name;				// db name
    /**
     * Shared by all collections in this JVM, so ids made in the same millisecond still differ in
     * their suffix.
     */
    private static long uniqueCounter=0;
    private boolean isOpen = false;			// determines if the collection is open for service
    private static final String COLLECTION_EXPANSION_TOKEN="${collection}";

    /** This method is called by the 'parent'. The name-parameter signifies the collection name, possibly
     * null to reference the base connection properly and to signify an 'anonymous' collection.
     * @param parent org.xmldb.api.base.Database
     * @param name String
     * @throws XMLDBException
     */
    public CollectionImpl(org.xmldb.api.base.Database parent, String name, String conUrl, String conClass, Properties connectionProps, Properties pluginProperties)
            throws org.xmldb.api.base.XMLDBException {
        // store parent
        this.parent = parent;
        // init variables
        this.plugMap = new FastHashMap();		// plugins, paired with classes they represent
        this.plugList = new FastArrayList();		// plugin references
        // process connection url
        if (null != name && 0 != name.length()) {
            this.name = name;
            conUrl = expandCollectionName(conUrl, name);
            String appendProp = DatabaseImpl.PROPERTY_CONNECTION_APPEND_NAME;
            // "connection.appendXmldbName" becomes "appendXmldbName". This matches the keys in
            // connectionProps, because DatabaseImpl strips "<storageId>.connection." from them.
            appendProp = appendProp.substring(appendProp.indexOf('.')+1);
            String append = connectionProps.getProperty(appendProp, "true");
            // Only the exact value "true" appends, and a missing key counts as "true". "TRUE" or
            // "yes" leave the url unchanged.
            if ("true".equals(append)) 
            {
                conUrl = conUrl + name;
            }
        } else {
            // figure out the name
            int colonIdx = conUrl.lastIndexOf(':');
            int slashIdx = conUrl.lastIndexOf('/');
            if (0 < slashIdx) {
                this.name = conUrl.substring(slashIdx+1);
            } else {
                this.name = conUrl.substring(colonIdx+1);
            }
        }
        // load plugins and store them in a hashmap
        try {
            // Any failure other than IllegalStateException ends the JVM inside loadPlugins, so
            // only that exception reaches this catch from plugin setup.
            loadPlugins(conUrl, conClass, pluginProperties, connectionProps);
        } catch (no.dravivio.common.db.InitializeException ie) {
            throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.INVALID_COLLECTION, ie.getMessage());
        }
        // Services are registered only after every plugin is opened and mapped.
        isOpen = true;
        /* register internal services
         * core: MUST be there
         * other: optional
         */
        registerService(new no.dravivio.common.db.xmldb.rdbms.modules.XPathQueryServiceImpl());
        registerService(new no.dravivio.common.db.xmldb.rdbms.modules.SqlQueryServiceImpl());
    }

    /** This method will expand the ${collection} token in a connection url to 
     * the specified value. If there is no token in the url, no substitution takes place.
     * @param conUrl the raw url, possibly with the collection token in the name.
     * @param name the name of the collection.
     * @return a String with the correct url.
     */
    private String expandCollectionName(String conUrl, String name)
    {
        String rc = conUrl;
        // The token is replaced once, from "${" up to the first '}' after it.
        int start = conUrl.indexOf(this.COLLECTION_EXPANSION_TOKEN);
        if (-1 < start) 
        {
            StringBuffer sb = new StringBuffer();
            sb.append(conUrl.substring(0, start));
            sb.append(name);
            sb.append(conUrl.substring(conUrl.indexOf('}', start)+1));
            rc = sb.toString();
        }
        return rc;
    }
    
    /** Load plugins from configuration. The properties select both plugin class, name, and
     * connection parameters as well. However the connection parameters are not parsed until
     * immediately prior to opening the plugin. All property elements are prefixed
     * with 'plugin.*', where the wildcard symbol represents a custom nickname for the plugin.
     * The nickname facilitates for other plugins within the same collection to read config options
     * prefixed with the same nickname, (e.g. for sharing the same table). @see IStorageBackend
     * 'class' is reserved for the actual implementing class for the plugin.
     * @param pluginProperties java.util.Properties
     */
    private void loadPlugins(String conUrl, String conClass, Properties pluginProperties, Properties connectionProps) throws no.dravivio.common.db.InitializeException {
        // get the properties in a unified Hashtable
        Hashtable plugConf = splitConfig(pluginProperties);
        // walk through all tables
        Enumeration en = plugConf.keys();
        // Hashtable enumeration order is unspecified, so plugList order, and with it which plugin
        // wins first-match lookups, is not fixed by the configuration.
        while (en.hasMoreElements()) {
            String plugName = (String)en.nextElement();
            Properties specificConfig = (Properties)plugConf.get(plugName);	// plugin specific Properties!
            String clazz = (String)specificConfig.get("class");
            try {
                // load class
                IStorageBackend plug = null;
                try {
                    // Loading the configured connection class lets a JDBC driver register itself
                    // before any plugin opens. A missing driver class does not stop plugin
                    // loading.
                    Class cls = Class.forName(conClass);
                    cls.newInstance();
                } catch (java.lang.ClassNotFoundException e) {
                    // a missing driver class is ignored here
                }
                // The steps run in a fixed order: instantiate, name, add connection.class and
                // connection.url to the plugin config, configure, open, postConfigure. Only a
                // plugin that completes all of them is mapped.
                plug = instantiatePlug(clazz);
                // configure
                plug.setName(plugName);
                specificConfig.put("connection.class", conClass);
                specificConfig.put("connection.url", conUrl);
                plug.configure(connectionProps, specificConfig);
                plug.open();
                plug.postConfigure(specificConfig);
                // store
                insertPlugin(plug);
            } catch (Exception e) {
                String msg = "Failed to load plugin " + clazz + " under the name '" + plugName + "'.\n";
                msg += "Please verify the properties in ../res/config/rdbms.properties:";
                Properties theProps = new Properties();
                try {
                    // The path is relative to the working directory. The file is read only to
                    // enrich the error message.
                    FileInputStream fin = new FileInputStream("../res/config/rdbms.properties");
                    try {
                        theProps.load(fin);
                    } finally {
                        fin.close();
                    }
                    Enumeration ken = theProps.keys();
                    while (ken.hasMoreElements()) {
                        String k = (String)ken.nextElement();
                        msg += "\n"+k+": "+theProps.getProperty(k);
                    }
                } catch (IOException io) {
                    msg += "\nNo ../res/config/rdbms.properties found!: "+io.getMessage();
                }
                Logger.getLogger().fatal(msg, e);
                System.err.println(msg);
                System.err.println("--- Stacktrace ------");
                e.printStackTrace(System.err);
                // IllegalStateException is passed on to the caller. Any other failure ends the
                // process with status 2.
                if (e instanceof java.lang.IllegalStateException) {
                    throw (java.lang.IllegalStateException)e;
                } else {
                    System.exit(2);
                }
            }
        }
        // warn if no plugin could be loaded
        if (plugList.isEmpty()) {
            Storage.fwCat.error("No plugins configured for collection: "+conUrl);
        }
        // This flag is set again in the constructor once loadPlugins returns.
        isOpen = true;
    }

    /** Insert a plugin in the respective collections.
     * @param plug IStorageBackend
     */
    private void insertPlugin(IStorageBackend plug) {
        // get supported classes for each plugin
        String[] classes = plug.getSupportedClasses();
        for (int i=0; i<classes.length; i++) {
            String c = classes[i];
            try {
                Class cls = Class.forName(c);
                plugMap.put(cls, plug);	// put the value to support faster class-based lookups
                // A plugin is listed only if at least one of its classes resolves. One whose
                // classes all fail is never reached by list-wide operations.
                if (!plugList.contains(plug)) {
                    plugList.add(plug);	// a class-plugin is usually listed twice
                }
            } catch (ClassNotFoundException e) {
                Logger.getLogger().error("Unable to locate class '"+c+"'.\n "+
                        "Plugin "+plug.getVersionString()+"/"+plug.getName()+ " not mapped.", e);
            }
        }
    }

    /** Instantiate a plugin.
     * @param clazz java.lang.String
     */
    private IStorageBackend instantiatePlug(String clazz) throws Exception {
        IStorageBackend rc = null;
        boolean isPlugin = false;
        // verify that it's a plugin
        Class cls = Class.forName(clazz);
        // The plugin class is accepted if AbstractStorageBackend appears anywhere in its
        // superclass chain.
        Class parent = cls.getSuperclass();
        // walk through all superclasses and see if any of them is AbstractStorageBackend.
        while (null != parent && !isPlugin) {
            isPlugin = parent.equals(AbstractStorageBackend.class);
            parent = parent.getSuperclass();
        }

        if (!isPlugin) {
            // check also for implemented interfaces
            Class[] ifs = cls.getInterfaces();
            for (int i=0; i<ifs.length && !isPlugin; i++) {
                Class iface = ifs[i];
                isPlugin = iface.equals(IStorageBackend.class);
            }
        }

        // if a valid plugin class, create, set coll, and return the instance
        if (isPlugin) {
            // Requires an accessible no-arg constructor. The owner collection is set before
            // configure and open are called.
            rc = (IStorageBackend)cls.newInstance();
            rc.setCollection(this);
            return rc;
        } else {
            throw new IllegalArgumentException("Class "+clazz+" does not implement "+IStorageBackend.class.getName());
        }
    }

    /** Transform the properties to be grouped by plugin name -> properties.
     * String to strip plugins off property keys: <strong>'plugin.*.*', where the
     * superscript notation in this case is equivalent to the perl-like notation.</strong>
     * @param props java.util.Properties
     * @return a Hashtable of util.Properties for each plugin configured, keyed by plugin name
     */
    private Hashtable splitConfig(Properties props) {
        Hashtable rc = new Hashtable();
        // walk through all keys
        Enumeration en = props.keys();
        while (en.hasMoreElements()) {
            String k = (String)en.nextElement();
            int firstDot = k.indexOf('.');
            // Input keys look like "plugin.<nick>.<key>". "plugin.xml.table.name" gives nick "xml"
            // and key "table.name". "plugin.xml" alone gives nick "xml" and key "class".
            String name = k.substring(firstDot+1);
            int secondDot = name.indexOf('.');
            String newKey = null;
            if (-1 == secondDot) {
                // the key had only one element!
                newKey = "class";
            } else {
                newKey = name.substring(secondDot+1);	// p.k = "class" or whatever in p.p.p.k
                name = name.substring(0, secondDot);		// p = plugin name in p.p.p.k
            }
            Properties p = null;
            if (rc.containsKey(name)) {
                p = (Properties)rc.get(name);
            } else {
                p = new Properties();
                rc.put(name, p);	// put the plugin name and the new specific Properties instance
            }
            p.put(newKey, props.get(k));	// put the property w/ the parsed key name
        }
        return rc;
    }

    /** Get a plugin based on name
     * @param name java.lang.String
     * @return IStorageBackend the plugin or null
     */
    public IStorageBackend getPluginByName(String name) {
        IStorageBackend rc = null;
        // synchronize out traffic
        synchronized (plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext() && null == rc) {
                IStorageBackend plug = (IStorageBackend)it.next();
                // Exact, case-sensitive match. The first plugin in list order with that name is
                // returned.
                if (plug.getName().equals(name)) {
                    rc = plug;
                }
            }
        }
        // exit quietly
        return rc;
    }

    /**
     * Fast access to the plug table for a specific query
     * @param clazz Class of resource (Object or array of Objects).
     * @return the plugin or null if none is available
     */
    public IStorageBackend getPluginByClass(Class clazz) {
        IStorageBackend rc=null;

        // synchronize out traffic
        synchronized (plugMap) {
            Iterator it = plugMap.keySet().iterator();
            while (it.hasNext() && null == rc) {
                Class cls = (Class)it.next();
                // Exact class equality only, with none of the interface or superclass fallback
                // that storeResource uses.
                if (cls.equals(clazz)) {
                    rc = (IStorageBackend)plugMap.get(cls);
                }
            }
        }
        // return
        return rc;
    }

    /**
     * Close down the backend. Can be called at the users behest.
     * @throws XMLDBException if unable to fail the backend accordingly
     */
    @Override
    public void close() throws org.xmldb.api.base.XMLDBException {
        // The collection is marked closed before plugins are shut down. Nothing in this class sets
        // it open again.
        isOpen = false;
        Iterator it = plugList.iterator();
        while (it.hasNext()) {
            IStorageBackend plug = (IStorageBackend)it.next();
            plug.close(true);
        }
        synchronized (plugMap) {
            // After clearing, lookups return null and counts return 0.
            plugMap.clear();
        }
        synchronized (plugList) {
            plugList.clear();
        }
    }

    /**
     * Create a unique id by concatenating the result of getName(),
     * System.currentTimeMillis() + '_' + uniqueCounter++.
     * @return a creator-dependent unique string.
     */
    public String createId() throws org.xmldb.api.base.XMLDBException {
        // Example: name "orders", then the millis, then "_" and the counter, giving
        // "orders<millis>_0". The char is appended as a character because the left side is already
        // a String.
        long suffix;
        synchronized (CollectionImpl.class) {
            suffix = uniqueCounter++;
        }
        return getName() + System.currentTimeMillis() + '_' + suffix;
    }

    /**
     * Create a resource.
     * The type argument may be 'XMLResource' or 'BinaryResource'. Case must always correspond.
     * @param id String
     * @param type String
     * @throws XMLDBException::UNKNOWN_RESOURCE_TYPE if the type is unknown to the implementation
     * @return the Resource
     */
    public org.xmldb.api.base.Resource createResource(String id, String type)
            throws org.xmldb.api.base.XMLDBException {
        org.xmldb.api.base.Resource rc = null;
        // match type
        if ((XMLResource.RESOURCE_TYPE).equals(type)) {
            rc = createXmlResource(id);
        } else if ((BinaryResource.RESOURCE_TYPE).equals(type)) {
            rc = createBinaryResource(id);
        } else {
            throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.UNKNOWN_RESOURCE_TYPE);
        }
        return rc;
    }

    /**
     * Create a blank BinaryResourceImpl.
     * @param id String
     * @return the Resource or null
     */
    private org.xmldb.api.base.Resource createBinaryResource(String id) {
        return new BinaryResourceImpl(this, id);
    }

    /**
     * Create a blank XMLResourceImpl.
     * @param id String
     * @return the Resource or null
     */
    private org.xmldb.api.base.Resource createXmlResource(String id) {
        return new XMLResourceImpl(this, id, id, null);
    }

    /**
     * Collections are flat, so there are no child collections.
     * @param name String
     * @throws XMLDBException always, with NO_SUCH_COLLECTION.
     * @return never returns normally
     */
    public org.xmldb.api.base.Collection getChildCollection(String name) throws org.xmldb.api.base.XMLDBException {
        throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.NO_SUCH_COLLECTION, "axxrdbms collections are flat!");
    }

    /**
     * The number of children for this Collection.
     * @throws XMLDBException<br />
     *	- if this Collection is closed<br />
     *	- ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured
     * @return the count
     */
    public int getChildCollectionCount() throws org.xmldb.api.base.XMLDBException {
        return 0;
    }

    /**
     * Get the name of this collection.
     * @throws XMLDBException:<br />
     *      - if this Collection is closed<br />
     *      - ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured
     * @return the name
     */
    public String getName() throws org.xmldb.api.base.XMLDBException {
        return name;
    }

    /**
     * Collections are flat, so there is no parent collection.
     * @throws XMLDBException always, with NO_SUCH_COLLECTION.
     * @return never returns normally
     */
    public org.xmldb.api.base.Collection getParentCollection() throws org.xmldb.api.base.XMLDBException {
        throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.NO_SUCH_COLLECTION, "axxrdbms collections are flat!");
    }

    /**
     * Retrieve a particular Resource identified by its id.
     * @param id String
     * @throws XMLDBException if a plugin fails while retrieving the resource
     * @return the Resource or null
     */
    public org.xmldb.api.base.Resource getResource(String id) throws org.xmldb.api.base.XMLDBException {
        org.xmldb.api.base.Resource rc = null;
        synchronized(plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext() && null == rc) {
                IStorageBackend p = (IStorageBackend)it.next();
                try {
                    // The first non-null result wins, and later plugins are not asked.
                    rc = p.getResource(id);
                    // keep listening
                } catch (org.xmldb.api.base.XMLDBException xe) {
                    // An XMLDBException from a plugin reaches the caller unchanged.
                    throw xe;
                } catch (Exception e) {
                    Logger.getLogger().error("getResource caused exception in plugin "+p.toString(), e);
                    // Any other exception stops the search and is reported as NO_SUCH_RESOURCE
                    // with the id as message.
                    throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.NO_SUCH_RESOURCE, id);
                }
            }
        }
        return rc;
    }

    /**
     * Get the number of resources stored in this Collection.
     * @throws XMLDBException:<br />
     *	- if this Collection is closed<br />
     *	- ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured</p>
     * @return the count
     */
    public int getResourceCount() throws org.xmldb.api.base.XMLDBException {
        int rc=0;
        synchronized (plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext()) {
                IStorageBackend p = (IStorageBackend)it.next();
                try {
                    // A plugin whose count fails adds nothing to the sum, and the others are still
                    // counted.
                    rc += p.getResourceCount();
                } catch (java.sql.SQLException e) {
                    Logger.getLogger().error("Exception when invoking getResourceCount() on "+p.toString(), e);
                    // keep listening!
                }
            }
        }
        return rc;
    }

    /**
     * Determines whether the Collection is open (remotely accessible).
     * @throws XMLDBException:<br />
     *	- ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured
     * @return true if the Collection is open(ish).
     */
    public boolean isOpen() throws org.xmldb.api.base.XMLDBException {
        return isOpen;
    }

    /**
     * Collects the IDs (unique within this Collection) for all child collections.
     * @throws XMLDBException:<br />
     *	- if this Collection is closed<br />
     *	- ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured
     * @return the array with the IDs
     */
    public String[] listChildCollections() throws org.xmldb.api.base.XMLDBException {
        return new String[0];
    }

    /**
     * Collects the IDs (unique within this Collection) for all resources.
     * @throws XMLDBException if this Collection is closed.
     * @return the array with the IDs
     */
    public String[] listResources() throws org.xmldb.api.base.XMLDBException {
        String[] rc = new String[getResourceCount()];
        int total = 0;
        FastArrayList list = new FastArrayList();
        synchronized (plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext()) {
                IStorageBackend p = (IStorageBackend)it.next();
                try {
                    // A failing plugin's ids are left out. Ids held by several plugins appear once
                    // per plugin.
                    String[] tmp = p.getResourceList();
                    total += tmp.length;
                    list.add(tmp);
                } catch (java.sql.SQLException e) {
                    Logger.getLogger().error("Exception when getting resource names from plugin "+p.toString(), e);
                }
            }
        }

        // fill aggregated array
        rc = new String[total];
        int curr = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String[] arr = (String[])it.next();
            System.arraycopy(arr, 0, rc, curr, arr.length);
            curr += arr.length;
        }

        return rc;
    }

    /**
     * The Resource will be removed from every plugin. It does not have to be tied to
     * the Collection, nor does it have to have been retrieved through a call to
     * getResource, querying, or otherwise. Producers beware.
     * Failures in a plugin are logged and otherwise ignored.
     * @param res Resource
     * @throws XMLDBException if the id of the Resource cannot be read
     */
    public void removeResource(org.xmldb.api.base.Resource res) throws org.xmldb.api.base.XMLDBException {
        synchronized (plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext()) {
                IStorageBackend p = (IStorageBackend)it.next();
                try {
                    // Every listed plugin is asked to delete, whether or not it holds the
                    // resource.
                    p.delete(res);
                } catch (Exception e) {
                    // res.getId() is evaluated here, so an XMLDBException from it leaves this
                    // method and skips the remaining plugins.
                    Logger.getLogger().debug("Exception when deleting resource "+res.getId()+" from plugin "+p.toString());
                }
            }
        }
    }

    /**
     * Store the Resource in the Collection. Effectively serializes a resource.
     * This (supposedly) does not depend on the resource having resided in the collection
     * prior to storage.
     * @param res org.xmldb.api.base.Resource
     * @throws XMLDBException::<br />
     *	- INVALID_RESOURCE if no plugin supports the class of the content<br />
     *	- UNKNOWN_RESOURCE_TYPE if the resource is neither binary nor XML<br />
     *	- VENDOR_ERROR if a plugin fails to insert the resource
     */
    public void storeResource(org.xmldb.api.base.Resource res) throws org.xmldb.api.base.XMLDBException {
        // differentiate main resource types
        if (res instanceof BinaryResource) {
            // find plugin by exact class, then directly implemented interfaces, then superclasses.
            Object contents = res.getContent();
            Class contentClass = contents.getClass();
            // fast lookup
            IStorageBackend plug=null;
            synchronized (plugMap) {
                // Lookup order is exact content class, then interfaces declared directly on it,
                // then each superclass by exact match. Interfaces of superclasses are never
                // checked. Example: for an ArrayList, ArrayList is tried first, then List,
                // RandomAccess, Cloneable and Serializable, then AbstractList, AbstractCollection
                // and Object.
                plug = (IStorageBackend)plugMap.get(contentClass);
                // failed direct lookup
                if (null == plug) {
                    // iterate interfaces directly implemented, not recursively
                    Class[] interfaces = contentClass.getInterfaces();
                    for (int i=0; i<interfaces.length && null == plug; i++) {
                        plug = (IStorageBackend)plugMap.get(interfaces[i]);
                    }
                    // walk through inheritance tree
                    Class cls = contentClass.getSuperclass();
                    while (null == plug && null != cls) {
                        plug = (IStorageBackend)plugMap.get(cls);
                        cls = cls.getSuperclass();
                    }
                }
            }
            if (null != plug) {
                try {
                    // A binary resource goes to exactly one plugin. Only SQLException is
                    // translated; the other declared exceptions propagate unchanged.
                    plug.insert(res);
                } catch (java.sql.SQLException sqe) {
                    Logger.getLogger().error("SQL exception when inserting resource '"+res.getId()+"' "+
                            "into collection '"+getName()+"', using plugin '"+plug.getVersionString()+"' "+
                            "with name '"+plug.getName()+"'", sqe);
                    throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, "Unable to insert: "+sqe.getMessage());
                }
            } else {
                throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.INVALID_RESOURCE, "Unknown class of content: "+contentClass.getName());
            }
        } else if (res instanceof XMLResource) {
            // marshal
            synchronized (plugList) {
                Iterator it = plugList.iterator();
                while (it.hasNext()) {
                    IStorageBackend p = (IStorageBackend)it.next();
                    try {
                        // An XML resource is inserted into every listed plugin in order. The first
                        // SQLException stops the loop, and plugins earlier in the list have
                        // already received the resource.
                        p.insert(res);
                    } catch (java.sql.SQLException s) {
                        Logger.getLogger().error("Failed to insert resource in "+p.toString(), s);
                        throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, s.getErrorCode(), s.getMessage());
                    }
                }
            }
        } else {
            // the type is unknown, fail
            throw new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.UNKNOWN_RESOURCE_TYPE, res.getResourceType());
        }
    }

    /**
     * Query the Collection. The first plugin returning a result wins.
     * @param sql the query.
     * @return the ResourceSet with a ResultSetX, or null
     * @throws XMLDBException:<br />
     *	- if sql is null<br />
     *	- if this Collection is closed<br />
     *	- ErrorCodes.NO_SUCH_QUERY<br />
     *	- ErrorCodes.INVALID_QUERY<br />
     *	- ErrorCodes.UNKNOWN_ERROR<br />
     *	- some implementation-specific error occured<br />
     */
    public org.xmldb.api.base.ResourceSet query(String sql) throws org.xmldb.api.base.XMLDBException {
        ResourceSet rc = null;
        synchronized(plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext() && null == rc) {
                IStorageBackend plug = (IStorageBackend)it.next();
                try {
                    // A plugin whose query fails is logged and skipped. If none returns a
                    // ResultSet, the result is null.
                    java.sql.ResultSet rs = plug.query(sql);
                    // the collection is needed for creating resources from the result set
                    if (null != rs) {
                        rc = new ResourceSetImpl(this, rs, sql);
                    }
                } catch (java.sql.SQLException e) 
                {
                    Logger.getLogger().error("Exception occurred", e);
                }
            }

        }
        // loop ends
        return rc;
    }

    /**
     * Get an object created from a Resource in the current Collection.
     *
     * This may be a Resource object or anything else possible from the current implementing RDBMS
     * configuration.
     * @param map a Map with at least one mapping parameter.
     * @return a BinaryResourceImpl wrapping the created object, or null
     */
    public org.xmldb.api.base.Resource createObject(Map map) throws org.xmldb.api.base.XMLDBException {
        BinaryResourceImpl rc=null;
        synchronized(plugList) {
            Iterator it = plugList.iterator();
            while (it.hasNext() && null == rc) {
                IStorageBackend plug = (IStorageBackend)it.next();
                try {
                    Object o = plug.createObject(map);
                    // some plugins may provide no results
                    if (null != o) {
                        // The object's toString() becomes the resource id.
                        rc = new BinaryResourceImpl(this, o.toString());
                        rc.setContentAsObject(o);
                    }
                } catch (Exception iae) {
                    org.xmldb.api.base.XMLDBException xe =
                            new org.xmldb.api.base.XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR,
                            "Unable to create object("+iae.getClass().getName()+"): "+iae.getMessage());
                    xe.initCause(iae);
                    throw xe;
                }
            }
        }
        return rc;
    }
}
