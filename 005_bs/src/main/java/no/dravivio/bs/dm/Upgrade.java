/*
 * Reconciles the database schema tag with the running application release when this managed object
 * is created, and runs the post-upgrade steps when needed. onCreate first looks for the upgrade
 * properties file named by MigrationManagerImpl; if it exists, onCreate loads it, passes it to
 * startUpgrade and deletes it. checkDBSchemaVersion then compares the SCHEMA.CURRENT.VERSION
 * system property with curAppVersion. On a mismatch it calls startUpgrade itself, with the
 * user-settings reset forced. startUpgrade resets user settings only when usersettings.restore is
 * "true", then records UPGRADE.LAST and the new schema tag.
 */
package no.dravivio.bs.dm;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.build.AppRelease;
import no.dravivio.common.build.Release;
import no.dravivio.common.db.xmldb.rdbms.plugins.AxxSystemProperties;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

public class Upgrade extends DefaultMo implements UpgradeMBean {
    private static final long serialVersionUID = -1893764606131431982L;

    private static Logger log = Logger.getLogger();

    /**
     * Release of the running application; its toString is the schema tag written to and compared
     * against SCHEMA.CURRENT.VERSION.
     */
    private AppRelease curAppVersion = null;

    /**
     * Attribute that holds the resource table of each user or role; deleteUserResources reads it,
     * and clears it when handling a row fails.
     */
    private final String ATTR_ROLE_RESOURCES = "Resources";

    public Upgrade(String appl) {
        Release r = Release.getInstance(appl);
        curAppVersion = new AppRelease(appl, r.getRelease(appl), r.getIcs(appl));
    }

    @Override
    public void onCreate() {
        // The file is deleted only after startUpgrade returns, so if loading throws, the file
        // stays and the upgrade is tried again at the next creation.
        if (isUpgradeTriggeredExternally()) {
            try {
                log.info("Upgrade triggered externally");
                Properties up = new Properties();
                FileInputStream in = new FileInputStream(MigrationManagerImpl.UPGRADE_PROP_FILE);
                try {
                    up.load(in);
                } finally {
                    in.close();
                }
                startUpgrade(up);

                if (MigrationManagerImpl.UPGRADE_PROP_FILE.exists())
                    MigrationManagerImpl.UPGRADE_PROP_FILE.delete();

            } catch (Exception e) {
                log.error("Upgrade triggered externally failed", e);
            }
        }
        // Also runs after an external upgrade: once upgradeComplete has written the current tag,
        // this check finds a match and starts no second upgrade.
        checkDBSchemaVersion();
    }

    private void startUpgrade(Properties up) {
        log.info("Now starting upgrade procedyre...");
        try {
            // deleteUserSettings catches its own exceptions, so upgradeComplete still records the
            // upgrade even when restoring user settings failed.
            deleteUserSettings(up);
            upgradeComplete(up);
            log.info("Upgrade procedyre done successfully.");
        } catch (Exception e) {
            log.error("Upgrade failed. Upgrade properties : " + up.toString(), e);
        }
    }

    private void upgradeComplete(Properties up) {
        StringBuffer sb = new StringBuffer();
        // With source A and target B this stores "source=A,target=B"; a missing key is written as
        // the text null.
        sb.append("source=" + up.getProperty("source") + ",");
        sb.append("target=" + up.getProperty("target"));
        AxxSystemProperties.setProperty("UPGRADE.LAST", sb.toString());
        AxxSystemProperties.setProperty("SCHEMA.CURRENT.VERSION", curAppVersion.toString());
    }

    private boolean isUpgradeTriggeredExternally() {
        return MigrationManagerImpl.UPGRADE_PROP_FILE.exists();
    }

    private void checkDBSchemaVersion() {
        try {
            String dbAppVersion = AxxSystemProperties.getProperty("SCHEMA.CURRENT.VERSION");

            // No tag yet: the database is tagged with the current release and no upgrade runs.
            if (dbAppVersion == null) {
                AxxSystemProperties.setProperty("SCHEMA.CURRENT.VERSION", curAppVersion.toString());
            } else if (!dbAppVersion.equals(curAppVersion.toString())) {
                log.info("TMN system is not upgraded completely. Current schema is tagged " + dbAppVersion +
                        ", but current schema should be " + curAppVersion.toString());

                // Builds the same properties an external trigger would supply, with
                // usersettings.restore forced to true; for example, tag X against release Y gives
                // source=X and target=Y.
                Properties up = new Properties();
                up.setProperty("usersettings.restore", "true");
                up.setProperty("source", dbAppVersion);
                up.setProperty("target", curAppVersion.toString());
                startUpgrade(up);
            }
        } catch (Exception e) {
            log.error("Could not retrieve schema version from database", e);
        }
    }

    private void deleteUserSettings(Properties up) {
        log.info("Restoring user settings to factory settings...");

        try {
            // Defaults to "false"; only the exact lower-case string "true" triggers the reset.
            String restore = up.getProperty("usersettings.restore", "false");

            if (restore.equals("true")) {
                // Order is users, then roles, then XML resources; an exception in any step skips
                // the remaining steps and is logged, not rethrown.
                deleteUserResources("no.dravivio.coreim.usermgt.User");
                deleteUserResources("no.dravivio.coreim.usermgt.Role");
                deleteXMLResource();
                log.info("Restoring user settings to factory settings done successfully");
            }
        } catch (Exception e) {
            log.error("Could not restore user settings. Further attempts canceled.", e);
        }
    }

    private void deleteXMLResource() {
        // Each XMLResource object found under the DBResource RID is deleted.
        MOID query = new MOID("no.dravivio.coreim.usermgt.XMLResource", null, new RID("DBResource"));
        ManagementServer server = context.getManagementServer();
        MOIDList l = server.queryMBeans(query);
        Iterator iter = l.iterator();

        while (iter.hasNext()) {
            MOID xmlResMoid = (MOID) iter.next();
            server.delete(xmlResMoid);
        }
    }

    /**
     * For each object of class cls under DBResource, reads the TableRef in its Resources attribute
     * and proxies that table. It then invokes setResource(name, null) on the object once for every
     * row's Name.
     */
    private void deleteUserResources(String cls) throws OperationException, MBeanException, ClassNotFoundException {
        ManagementServer server = context.getManagementServer();

        MOID query = new MOID(cls, null, new RID("DBResource"));
        MOIDList l = server.queryMBeans(query);
        Iterator iter = l.iterator();

        while (iter.hasNext()) {
            MOID xmlResMoid = (MOID) iter.next();
            TableRef tblRef = (TableRef) server.getAttribute(xmlResMoid, ATTR_ROLE_RESOURCES);

            try {
                AxxMBTableMBean resTbl = (AxxMBTableMBean) MBeanProxy.createInstance(tblRef.getMoid(), server);
                MOID[] rows = resTbl.getRows();

                for (int i = 0; i < rows.length; i++) {
                    MOID moid = rows[i];
                    String id = (String) server.getAttribute(moid, "Name");
                    Object[] args = {id, null};
                    String[] sign = {String.class.getName(), String.class.getName()};
                    server.invoke(xmlResMoid, "setResource", args, sign);
                }
            } catch (Exception e) {
                // A failure for one object clears its whole Resources attribute instead and moves
                // on to the next object; failures outside this try propagate to
                // deleteUserSettings.
                server.setAttribute(xmlResMoid, new Attribute(ATTR_ROLE_RESOURCES, null));
                log.error("deleteUserResources", e);
            }
        }
    }
}
