package no.dravivio.im.tplgy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.config.ConfigSourceFactory;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The topology's storage plugin on embedded Derby, with the statements of res/config
 * (E2E.database.xml): a setup log entry and its additional data are stored and read back.
 */
public class TopologyDatabaseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void storage() throws Exception {
        if (ApplicationRunner.getCurrentProfile() == null) {
            Method set = ApplicationRunner.class.getDeclaredMethod("setCurrentProfile", ServiceProfile.class);
            set.setAccessible(true);
            set.invoke(null, new ServiceProfile("TplgyDbTest"));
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

        File dir = tmp.getRoot();
        Files.write(new File(dir, "rdbms.properties").toPath(), ("connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
            + "connection.url=jdbc:derby:${collection};create=true\nconnection.appendXmldbName=false\n"
            + "derby.system.home=" + new File(dir, "Derby").getPath().replace('\\', '/') + "\n").getBytes("UTF-8"));
        Files.write(new File(dir, "persistence.xml").toPath(), ("<data-sources><data-source name='tplgy'>"
            + "<connection uri='xmldb:axxrdbms://tplgy' priority='1' class='no.dravivio.common.db.xmldb.rdbms.DatabaseImpl'>"
            + "<property name='plugin.tplgy' value='" + TplgyDbPlugin.class.getName() + "'/></connection>"
            + "</data-source></data-sources>").getBytes("UTF-8"));
        System.setProperty("dravivio.common.db.junit", "true");
        System.setProperty(Storage.CONFIG_FILE_PROP, new File(dir, "persistence.xml").getPath());
    }

    @AfterClass
    public static void close() throws Exception {
        ((Storage) Storage.getInstance()).cleanUp();
        System.clearProperty("dravivio.common.db.junit");
        System.clearProperty(Storage.CONFIG_FILE_PROP);
    }

    @Test
    public void setupLogEntryIsStoredWithItsAdditionalData() {
        MOID link = new MOID("no.dravivio.im.tplgy.link.TopologyLink", "TopologyLink:1", new RID("DBResource"));
        AttributeList data = new AttributeList();
        data.add("UserLabel", "first");
        data.add("Slot", Integer.valueOf(3));
        TopologyDatabase db = TopologyDatabase.getInstance();
        db.insertSetuplog("TopologyLink:1", "create", link, data);

        AxxIterator entries = db.getSetupLogEntries(link);
        SetupLogEntry entry = (SetupLogEntry) entries.next_n(1)[0];
        assertFalse(entries.hasNext());
        assertEquals("create", entry.getOperation());
        assertEquals(link, entry.getTarget());
        assertEquals("first", entry.getData().getValue("UserLabel"));
        assertEquals(Integer.valueOf(3), entry.getData().getValue("Slot"));
    }

    /** The setup logs of two objects, asked for one after the other, are each read whole. */
    @Test
    public void setupLogsOfTwoObjectsAreReadSideBySide() {
        MOID a = new MOID("no.dravivio.im.tplgy.link.TopologyLink", "TopologyLink:2", new RID("DBResource"));
        MOID b = new MOID("no.dravivio.im.tplgy.link.TopologyLink", "TopologyLink:3", new RID("DBResource"));
        TopologyDatabase db = TopologyDatabase.getInstance();
        db.insertSetuplog("TopologyLink:2", "create", a, new AttributeList());
        db.insertSetuplog("TopologyLink:3", "create", b, new AttributeList());
        AxxIterator first = db.getSetupLogEntries(a);
        AxxIterator second = db.getSetupLogEntries(b);
        assertEquals(b, ((SetupLogEntry) second.next_n(1)[0]).getTarget());
        assertEquals(a, ((SetupLogEntry) first.next_n(1)[0]).getTarget());
    }
}
