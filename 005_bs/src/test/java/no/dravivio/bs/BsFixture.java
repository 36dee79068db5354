package no.dravivio.bs;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.config.ConfigSourceFactory;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.Severity;

/**
 * Test fixture of the business services: a current profile, the service "ConfigManager" reading
 * the run-time config (../res/config, the tests run from bin/), a persistence layer on embedded
 * Derby in a folder of the test, and alarms.
 */
public class BsFixture {

    private BsFixture() {
    }

    /**
     * Makes a profile current (when none is) and binds a ready "ConfigManager" with the config
     * type "database" of the run-time config (DEFAULT.database.xml).
     */
    public static void services() {
        if (ApplicationRunner.getCurrentProfile() == null) {
            TestProfile.set(new ServiceProfile("BsTest"));
        }
        Properties props = new Properties();
        props.setProperty(ConfigSourceFactory.CONFIG_ROOT, "../res/config");
        props.setProperty("types", "database");
        props.setProperty("database.loader", "no.dravivio.common.db.xmldb.rdbms.PluginConfigLoader");
        props.setProperty("database.container", "no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer");
        ConfigManagerImpl cm = new ConfigManagerImpl();
        cm.init(props);
        cm.startup();
        ServiceLocator.getInstance().bind("ConfigManager", cm);
    }

    /**
     * Starts the persistence layer with the data sources given (persistence.xml elements) on
     * Derby databases below the folder.
     */
    public static void storage(File dir, String dataSources) throws Exception {
        write(new File(dir, "rdbms.properties"),
                "connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "connection.url=jdbc:derby:${collection};create=true\n"
                + "connection.appendXmldbName=false\n"
                + "derby.system.home=" + new File(dir, "Derby").getPath().replace('\\', '/') + "\n");
        write(new File(dir, "persistence.xml"), "<data-sources>" + dataSources + "</data-sources>");
        System.setProperty("dravivio.common.db.junit", "true");
        System.setProperty(Storage.CONFIG_FILE_PROP, new File(dir, "persistence.xml").getPath());
        Storage.getInstance();
    }

    /**
     * A data source on Derby whose plugin of the same name has the given class.
     */
    public static String rdbms(String name, String pluginClass) {
        return "<data-source name='" + name + "'><connection uri='xmldb:axxrdbms://" + name + "' priority='1'"
            + " class='no.dravivio.common.db.xmldb.rdbms.DatabaseImpl'>"
            + "<property name='plugin." + name + "' value='" + pluginClass + "'/></connection></data-source>";
    }

    /**
     * A data source on a folder of the file system.
     */
    public static String local(String name, File dir) {
        return "<data-source name='" + name + "'><connection uri='xmldb:axxlocal://"
            + dir.getPath().replace('\\', '/') + "' priority='1'"
            + " class='no.dravivio.common.db.xmldb.local.DatabaseImpl'/></data-source>";
    }

    public static void closeStorage() throws Exception {
        ((Storage) Storage.getInstance()).cleanUp();
        System.clearProperty("dravivio.common.db.junit");
        System.clearProperty(Storage.CONFIG_FILE_PROP);
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * An alarm of the alarm point (source, alarm id) of the network element at the address.
     */
    public static AlarmNotification alarm(long seq, String ne, String port, String alarmId, Severity severity) {
        RID rid = new RID(ne);
        AlarmNotification alarm = AlarmNotificationFactory.createNotification(
                new MOID("no.dravivio.im.AXXEDGE.Port", port, rid), seq);
        alarm.setMeMoid(neMoid(ne));
        alarm.setAlarmId(alarmId);
        alarm.setSeverity(severity);
        alarm.setClearable(true);
        alarm.setProbCauseQual("");
        return alarm;
    }

    public static MOID neMoid(String ne) {
        return new MOID("no.dravivio.im.AXXEDGE.AxxEdge", "NE:" + ne, new RID(ne));
    }
}
