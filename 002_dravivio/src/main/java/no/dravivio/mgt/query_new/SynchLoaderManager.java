package no.dravivio.mgt.query_new;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.deploy.InstanceDef;
import no.dravivio.mgt.deploy.RelationDef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.log4j.Category;

/**
 * The Class SynchLoaderManager, used to GUI query synchronisation and to manage
 * xml deployed relations.
 */
public class SynchLoaderManager {

    /**
     * Instance identifier
     */
    private Map<String, InstanceLoader> instanceResources = new HashMap<String, InstanceLoader>();

    /**
     * Relation identifier
     */
    private RelationsDB relationResources = new RelationsDB();

    /**
     * Managed resource
     */
    private ManagedResource managedResource;


    /**
     * Logger instance.
     */
    private static Category cat = Category.getInstance("no.dravivio.mgt.query_new.SynchLoaderManager");

    /**
     * Instantiates a new SynchLoaderManager.
     */
    public SynchLoaderManager() {
    }

    /**
     * Instantiates a new SynchLoaderManager with the managedResource.
     */
    public SynchLoaderManager(ManagedResource managedResource) {
        this.managedResource = managedResource;
    }


    /**
     * Checks if has relationLoader
     *
     * @param queryPath
     *
     * @return true, if has relationLoader
     */
    public boolean hasRelationLoader(QueryPath queryPath) {
        return relationResources.hasRelationLoader(queryPath);
    }


    /**
     * Checks if has instanceLoader
     *
     * @param queryPath
     *
     * @return true, if has instanceLoader
     */
    public boolean hasInstanceLoader(QueryPath queryPath) {
        // Instance loaders apply only to single-element paths and are keyed by that element's
        // class name.
        if (queryPath.getLength() == 1) {
            QueryPathElement queryPathElement = queryPath.getQueryPathElements()[0];
            MOID searchMOID = queryPathElement.getElementMOID();

            // Get the specific classname
            String className = searchMOID.getClassname();

            // A null class name never matches, because the HashMap would otherwise accept a null
            // key.
            if (className != null && instanceResources.containsKey(className)) {
                return true;
            }

        }
        return false;
    }


    /**
     * Registers an instanceLoader and inits the loader
     *
     * @param instanceDef to instantiate the specific loader type
     */
    public void registerInstanceLoader(InstanceDef instanceDef) {

        InstanceLoader createdInstanceLoader = null;

        // Get the classname from the instanceDef
        String instanceClass = instanceDef.getInstanceClass();


        try {
            // The loader class is named in the deployment definition and needs a public
            // no-argument constructor. On any of the caught failures the error is logged and
            // nothing is registered.
            Class<InstanceLoader> c = (Class<InstanceLoader>) Class.forName(instanceClass);

            // Create the instance and init it
            createdInstanceLoader = c.newInstance();
            // The loader is only stored after both setters return, so a registered loader always
            // has its resource and definition.
            createdInstanceLoader.setManagedResource(managedResource);
            createdInstanceLoader.setInstanceDefinitions(instanceDef);

            // Add the loader
            instanceResources.put(instanceDef.getClassName(), createdInstanceLoader);

        } catch (InstantiationException iE) {
            cat.error("Could not create InstanceLoader " + iE);
        } catch (ClassNotFoundException cNfE) {
            cat.error("Could find InstanceLoader class " + cNfE);
        } catch (IllegalAccessException iAe) {
            cat.error("IllegalAccess violation " + iAe);
        }
    }

    /**
     * Registers an relationLoader and inits the loader
     *
     * @param relationDef to instantiate the specific loader type
     */
    public void registerRelationLoader(RelationDef relationDef) {

        RelationLoader createdRelationLoader = null;

        String loader_class = relationDef.getRelationLoaderClass();

        try {
            Class<RelationLoader> c = (Class<RelationLoader>) Class.forName(loader_class);

            // Create the instance and init it
            createdRelationLoader = c.newInstance();
            createdRelationLoader.setManagedResource(managedResource);
            createdRelationLoader.setRelationDefinitions(relationDef);

            // Add the loader
            relationResources.put(relationDef, createdRelationLoader);


        } catch (InstantiationException iE) {
            cat.error("Could not create RelationLoader " + iE);
        } catch (ClassNotFoundException cNfE) {
            cat.error("Could find RelationLoader class " + cNfE);
        } catch (IllegalAccessException iAe) {
            cat.error("IllegalAccess violation " + iAe);
        }
    }

    /**
     * Gets the child MBeans that matches the QueryPath.
     *
     * @param queryPath
     *
     * @return MOIDList without duplicates
     */
    public MOIDList queryMBeans(QueryPath queryPath) {
        // Enable PM when starting up...
        if (pm_enabled && pm_mgr == null) {
            init_pm();
        }

        MOIDList returnMOIDList = new MOIDList();

        // An instance loader takes precedence. Relation loaders are consulted only when none
        // matches, and their results are concatenated.
        if (hasInstanceLoader(queryPath)) {
            InstanceLoader instanceLoader = getInstanceLoader(queryPath);
            // If QUERY PM is enabled
            String pm_key = null;
            // Timing is recorded only for AbstractInstanceLoader, since its class name forms the
            // key.
            if (pm_enabled && instanceLoader instanceof AbstractInstanceLoader) {
                // Generate PM key
                AbstractInstanceLoader aIL = (AbstractInstanceLoader) instanceLoader;
                pm_key = "INSTANCE CLASS:" + aIL.getClassName();
                // Log query start
                logQueryStarted(pm_key);
            }
            returnMOIDList.addAll(instanceLoader.queryMBeans(queryPath));
            if (pm_enabled && pm_key != null) {
                logQueryEnded(pm_key);
            }
        } else if (hasRelationLoader(queryPath)) {
            List<RelationLoader> relationLoaders = getRelationLoaders(queryPath);
            Iterator<RelationLoader> relationIterator = relationLoaders.iterator();
            while (relationIterator.hasNext()) {
                RelationLoader relationLoader = relationIterator.next();
                returnMOIDList.addAll(relationLoader.queryMBeans(queryPath));
            }
        }
        // Remove duplicates...
        return removeDuplicates(returnMOIDList);
    }

    /**
     * True as soon as any given attribute is tree-effecting for any relation loader matching the
     * path.
     */
    public boolean isTreeEffectingAttribute(QueryPath queryPath, AttributeList attributes) {

        List<RelationLoader> relationLoaders = getRelationLoaders(queryPath);
        Iterator<RelationLoader> loaderIt = relationLoaders.iterator();

        while (loaderIt.hasNext()) {
            RelationLoader relationLoader = loaderIt.next();
            Iterator<Attribute> iter = attributes.iterator();

            while (iter.hasNext()) {
                Attribute element = iter.next();
                if (relationLoader.isTreeEffectingAttribute(element.getName())) {
                    return true;
                }
            }

        }

        return false;
    }


    /**
     * Gets the instanceLoader from the instanceResources.
     *
     * @param queryPath
     *
     * @return instanceLoader
     */
    private InstanceLoader getInstanceLoader(QueryPath queryPath) {

        QueryPathElement queryPathElement = queryPath.getQueryPathElements()[0];
        String className = queryPathElement.getElementMOID().getClassname();

        return instanceResources.get(className);
    }


    /**
     * Gets the relationLoaders from the relationResources.
     *
     * @param queryPath
     *
     * @return relationLoaders
     */
    private List<RelationLoader> getRelationLoaders(QueryPath queryPath) {
        return relationResources.get(queryPath);
    }


    /**
     * Removes duplicates from MOIDLists
     *
     * @param moidList
     *
     * @return MOIDList
     */
    private MOIDList removeDuplicates(MOIDList moidList) {

        /**
         * Create a Set. (A Set is a collection not allowing duplicates)
         */
        Set<MOID> set = new LinkedHashSet<MOID>();

        /**
         * Add the MOIDList to the set
         */
        set.addAll(moidList);

        /**
         * Clear up
         */
        moidList.clear();

        /**
         * Add the set back to the MOIDList
         */
        moidList.addAll(set);

        /**
         * Return the MOIDList
         */
        return moidList;
    }

    // -------------------------------------------------------------------------
    // Diagnostic code for getting query time statistics.
    private boolean pm_enabled = false;
    private Thread pm_thread = null;
    private SynchLoaderPM pm_mgr = null;

    /**
     * Starts up the query performance container
     */
    private void init_pm() {
        pm_mgr = new SynchLoaderPM();
        // The printer loops without end, and nothing in this class stops it.
        pm_thread = new Thread(new PMResultPrinter());
        pm_thread.start();
    }

    /**
     * Logs a query starting
     */
    private void logQueryStarted(String name) {
        pm_mgr.tick(name);
    }

    /**
     * Logs a query ending
     */
    private void logQueryEnded(String name) {
        pm_mgr.tack(name);
    }

    /**
     * Diagnostic class used to write SynchLoaderPM data to file on 1 minute intervals
     */
    private class PMResultPrinter implements Runnable {
        int cnt = 0;
        public void run() {
            while (true) {
                try {
                    // The first file is written one minute after start.
                    Thread.sleep(60000); // Wakeup every 60 seconds
                    // cnt 0 to 4 writes files _0 to _4. The sixth write goes back to _0 and
                    // overwrites it.
                    int nr = cnt % 5; // We will write 5 statistics files (rotating)
                    pm_mgr.printToFile("../log/SyncLoaderPM_" + nr + ".txt");
                    cnt++;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };
}
