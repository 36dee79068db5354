/*
 * Runs as a startup service that reads its own properties to register relation types, load
 * equipment beans and, on a first run, initialize every non-local data source. These steps run in
 * that fixed order, before the base service startup. init resolves collaborators through the
 * ServiceLocator and must run before startup. When no EquipmentLoader or MBeanDeployer is
 * returned, init builds an XMLEquipmentLoader or a DefaultMBeanDeployer. A properties file under
 * the user data directory remembers across restarts whether the schema step is needed, and that
 * step rewrites the file once all data sources have initialized.
 */
package no.dravivio.mgt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.db.DataSourceInfo;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.relation.InvalidRelationTypeException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RelationType;

/**
 * Implements the boot strapping of the TMN server.
 * <P>
 * This class ensures that relation types are deployed, MBeans are loaded and
 * the database schema is created (if necessary).
 */
public class BootstrapLoader extends DefaultBaseService {

    static Logger log = Logger.getLogger();
    private EquipmentLoader eqLoader;
    private MBeanDeployer deployer;
    private RelationService relService;
    private ConfigManager configMgr;

    /**
     * Resolved once when the class loads, so this path stays fixed even if the user data directory
     * reported by Globals later changes.
     */
    private static final String SCHEMA_PROP = new File(Globals.getUserDataDir(),
            "schema.properties").getPath();

    /**
     * Boolean property: If set to false, the databasefiles will not be add by
     * the BootstrapLoader eventought the schema.properties file is not up to
     * date
     */
    private static final String PROP_BOOTSTRAP_DBSCHEMA = "DBSchema.bootstrap";

    /**
     * Both equipment id lists are read as tokens separated by spaces, semicolons or commas.
     */
    private static final String PROP_RELTYPES_LOAD = "RelationTypes.load";
    private static final String PROP_MBEANS_LOAD = "MBean.load";
    private static final String SERVICE_RELATIONSERVICE = "RelationService";
    private static final String SERVICE_CONFIGMANAGER = "ConfigManager";
    private static final String SERVICE_EQUIPMENTLOADER = "EquipmentLoader";
    private static final String SERVICE_MANAGEMENTSERVER = "ManagementServer";
    private static final String SERVICE_MBEANDEPLOYER = "MBeanDeployer";

    public void init(Properties properties) {
        super.init(properties);

        // RelationService and ConfigManager are looked up with the flag true and used without a
        // null check. EquipmentLoader and MBeanDeployer are looked up with false and replaced by
        // local defaults when the lookup yields null.
        ServiceLocator locator = ServiceLocator.getInstance();
        relService = (RelationService) locator.lookup(SERVICE_RELATIONSERVICE,
                true);

        configMgr = (ConfigManager) locator.lookup(SERVICE_CONFIGMANAGER, true);
        eqLoader = (EquipmentLoader) locator.lookup(SERVICE_EQUIPMENTLOADER,
                false);
        // The fallback XML loader needs the ManagementServer, so that service is looked up only
        // when no EquipmentLoader was found.
        if (eqLoader == null) {
            ManagementServer mgtServer = (ManagementServer) locator.lookup(
                    SERVICE_MANAGEMENTSERVER, true);
            eqLoader = new XMLEquipmentLoader(mgtServer, relService, configMgr);
        }
        deployer = (MBeanDeployer) locator.lookup(SERVICE_MBEANDEPLOYER, false);
        if (deployer == null) {
            deployer = new DefaultMBeanDeployer(configMgr, relService);
        }
    }

    /**
     * Load relationtypes and beans specified in the server properties file.
     */
    public void startup() {
        // Relation types are deployed before any beans are loaded, and the schema check runs last,
        // just before the base class startup.
        loadRelations();
        loadMBeans();
        ensureDBSchemaCreated();
        super.startup();
    }

    private void loadRelations() {
        String eqIds = getProperties().getProperty(PROP_RELTYPES_LOAD);
        // An absent property deploys only this fixed id. A property that is present but empty, or
        // holds only separators, yields no tokens and deploys nothing.
        if (eqIds == null) {
            deployer.deploy("AXXIM");
            return;
        }

        Vector<String> eqList = new Vector<String>();
        // Example: "A, B;C" splits into A, B and C. Runs of separators produce no empty tokens,
        // but a duplicated id is deployed once for each time it appears.
        StringTokenizer token = new StringTokenizer(eqIds, " ;,");
        while (token.hasMoreTokens()) {
            eqList.add(token.nextToken());
        }

        for (int i = 0; i < eqList.size(); i++) {
            log.info("Loading relationtypes:" + eqList.get(i));
            deployer.deploy(eqList.get(i));
        }
    }

    private void loadMBeans() {
        String eqIds = getProperties().getProperty(PROP_MBEANS_LOAD);
        // Unlike relation types there is no default id, so without this property no beans are
        // loaded.
        if (eqIds == null) {
            return;
        }

        Vector<String> eqList = new Vector<String>();
        StringTokenizer token = new StringTokenizer(eqIds, " ;,");
        while (token.hasMoreTokens()) {
            eqList.add(token.nextToken());
        }

        for (int i = 0; i < eqList.size(); i++) {
            log.info("Loading beans for :" + eqList.get(i));
            // Each equipment id is passed to the loader with null as the first argument.
            eqLoader.load(null, eqList.get(i));
        }
    }

    /**
     * Returns the schema properties from the file designated
     *
     */
    private Properties loadSchemaProperties() {
        // Decides schema.create. A missing file yields true, so a first start creates the schema.
        // A file that fails to load yields false, so creation is not attempted. A readable file
        // supplies whatever value it stored.
        Properties p = new Properties();
        File f = new File(SCHEMA_PROP);
        if (f.exists()) {
            try {
                FileInputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    // Closing in finally releases the stream even when load throws. An IOException
                    // from close is caught below and treated like a load failure.
                    in.close();
                }
            } catch (Exception e) {
                log.error("Could not load schema properties", e);
                p.setProperty("schema.create", "false");
            }
        } else {
            p.setProperty("schema.create", "true");
        }
        return p;
    }

    /**
     * If the schema property is set, the schema is created. The property is
     * then reset to 'false'. If the property file does not exist, the schema is
     * created and a property file is created with the property set to 'false'
     */
    private void ensureDBSchemaCreated() {
        String do_load_property = getProperties().getProperty(
                PROP_BOOTSTRAP_DBSCHEMA);
        boolean do_load = true;
        // Any value other than "false" in any letter case, such as "no", keeps the step enabled,
        // and an absent property enables it too.
        if (do_load_property != null) {
            do_load = !"false".equalsIgnoreCase(do_load_property);
        }
        if (do_load) {
            Properties prop = loadSchemaProperties();
            // Only the exact, case-sensitive value "true" triggers creation. "TRUE" or a missing
            // key leaves the data sources untouched.
            boolean doCreate = prop.getProperty("schema.create", "false").equals("true");
            if (doCreate) {
                Storage st = null;
                try {
                    st = (Storage) Storage.getInstance();
                } catch (InitializeException e) {
                    throw new EnvironmentException(
                            "Could not initialize storage system", e);
                }
                List<DataSourceInfo> dsList = st.getDatasourceInfo();
                Iterator<DataSourceInfo> iter = dsList.iterator();
                while (iter.hasNext()) {
                    DataSourceInfo dsInfo = iter.next();
                    try {
                        // Local data sources are skipped. For every other source, fetching the
                        // collection of its first prioritized entry forces the underlying database
                        // to initialize.
                        if (!dsInfo.isLocal()) {
                            String storageId = dsInfo
                                    .getDataSourceName();
                            List<PrioritizedCollection> l = st
                                    .getCollectionsForStorage(storageId);
                            // An empty collection list makes get(0) throw, and that lands in the
                            // Throwable handler like any other initialization failure.
                            PrioritizedCollection pc = l.get(0);
                            pc.getCollection(); // Just to make sure, initialize
                                                // the database!
                        }
                    } catch (Throwable t) {
                        // Any failure, errors included, is logged and ends the JVM with status -1.
                        // The flag below is then never written, so the next start tries again.
                        log.fatal("Could not initialize data source "
                                + dsInfo.getDataSourceName());
                        log.fatal("Data source parameters " + dsInfo.toString());
                        log.fatal("Reason : ", t);
                        log.fatal("Terminating TMN server");
                        t.printStackTrace();
                        System.exit(-1);
                    }
                }
                // Store flag for future invocations so that we
                // don't try to create the database files again.
                try {
                    // Reached only after every non-local source has initialized. A write failure
                    // is only logged and leaves the old file, or none, in place, so creation is
                    // attempted again on the next start if that file is missing or still says
                    // true.
                    prop.setProperty("schema.create", "false");
                    FileOutputStream out = new FileOutputStream(SCHEMA_PROP);
                    try {
                        prop.store(out, "Database schema properties");
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    log.error("Could not save database schema property file", e);
                }
            }

        }
    }

    /**
     * Registers, for one equipment id, every relation type held in that id's container of the
     * "reltypes" configuration.
     */
    public static class DefaultMBeanDeployer implements MBeanDeployer {

        private ConfigManager configMgr;
        private RelationService relService;

        public DefaultMBeanDeployer(ConfigManager configMgr,
                RelationService relService) {
            this.relService = relService;
            this.configMgr = configMgr;
        }

        /**
         * synchronized keeps concurrent deploys on one deployer from interleaving. Each container
         * value is cast to RelationType and added. A value rejected with
         * InvalidRelationTypeException is logged at debug level through the outer class's logger
         * and skipped, so the remaining types still register.
         */
        public synchronized void deploy(String eqId) {
            ConfigTypeManager r_typemgr = configMgr
                    .getTypeManager("reltypes");
            ConfigContainer r_cont = r_typemgr.getContainer(eqId, true);

            Iterator reltypes = r_cont.values().iterator();
            while (reltypes.hasNext()) {
                RelationType rt = null;
                try {
                    rt = (RelationType) reltypes.next();
                    relService.addRelationType(rt);
                } catch (InvalidRelationTypeException ex) {
                    log.debug("Unable to create RelationType '" + rt + "': "
                            + ex.getMessage());
                }
            }
        }

    }

}
