package no.dravivio.common.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.plugins.Default;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

/**
 * The persistence layer configured by persistence.xml and rdbms.properties, on embedded Derby and
 * on the file system driver.
 */
public class StorageDerbyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Storage plugin of the test: byte arrays in table BLOBS, by id. */
    public static class BlobPlugin extends AbstractStorageBackend {

        protected void configure(Properties config) {
        }

        public void postConfigure(Properties config) {
        }

        public String[] getSupportedClasses() {
            return new String[] {byte[].class.getName()};
        }

        public String getVersionString() {
            return "BlobPlugin";
        }

        public boolean assertSchema() {
            try {
                getConnection().createStatement().executeQuery("SELECT ID FROM BLOBS").close();
                return true;
            } catch (SQLException e) {
                return false;
            }
        }

        protected String[] getCreateStatements() {
            return new String[] {"CREATE TABLE BLOBS (ID VARCHAR(255) NOT NULL PRIMARY KEY, DATA BLOB)"};
        }

        protected boolean insertBinary(String id, Object data, boolean overwrite) throws SQLException {
            deleteBinary(id, data);
            PreparedStatement ps = getConnection().prepareStatement("INSERT INTO BLOBS (ID, DATA) VALUES (?, ?)");
            ps.setString(1, id);
            ps.setBytes(2, (byte[]) data);
            boolean rc = 1 == ps.executeUpdate();
            ps.close();
            return rc;
        }

        protected boolean deleteBinary(String id, Object data) throws SQLException {
            PreparedStatement ps = getConnection().prepareStatement("DELETE FROM BLOBS WHERE ID = ?");
            ps.setString(1, id);
            boolean rc = 1 == ps.executeUpdate();
            ps.close();
            return rc;
        }

        protected boolean insertXml(XMLResource resource, boolean overwrite) {
            return false;
        }

        protected boolean deleteXml(XMLResource resource) {
            return false;
        }

        protected ResultSet doQuery(String sql) throws SQLException {
            return getConnection().createStatement().executeQuery(sql);
        }

        public Resource getResource(String id) throws SQLException {
            PreparedStatement ps = getConnection().prepareStatement("SELECT DATA FROM BLOBS WHERE ID = ?");
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            BinaryResourceImpl rc = null;
            if (rs.next()) {
                rc = new BinaryResourceImpl(getCollection(), id);
                rc.setContentAsObject(rs.getBytes(1));
            }
            ps.close();
            return rc;
        }

        public int getResourceCount() {
            return 0;
        }

        public String[] getResourceList() {
            return new String[0];
        }

        public String createUniqueId() {
            return null;
        }

        public Object createObject(Map parameters) {
            return null;
        }
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @After
    public void close() throws Exception {
        ((Storage) Storage.getInstance()).cleanUp();
        System.clearProperty("dravivio.common.db.junit");
        System.clearProperty(Storage.CONFIG_FILE_PROP);
    }

    @Test
    public void resourcesAreStoredInDerbyAndInFiles() throws Exception {
        File conf = tmp.newFolder("config");
        File home = new File(tmp.getRoot(), "Derby");
        File files = new File(tmp.getRoot(), "files");
        write(new File(conf, "rdbms.properties"),
                "connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "connection.url=jdbc:derby:${collection};create=true\n"
                + "connection.appendXmldbName=false\n"
                + "derby.system.home=" + home.getPath().replace('\\', '/') + "\n");
        write(new File(conf, "persistence.xml"),
                "<data-sources>"
                + "<data-source name='blobs'><connection uri='xmldb:axxrdbms://blobs' priority='1'"
                + " class='no.dravivio.common.db.xmldb.rdbms.DatabaseImpl'>"
                + "<property name='plugin.blobs' value='no.dravivio.common.db.StorageDerbyTest$BlobPlugin'/>"
                + "</connection></data-source>"
                + "<data-source name='files'><connection uri='xmldb:axxlocal://" + files.getPath().replace('\\', '/') + "'"
                + " class='no.dravivio.common.db.xmldb.local.DatabaseImpl' priority='1'/></data-source>"
                + "</data-sources>");
        System.setProperty("dravivio.common.db.junit", "true");
        System.setProperty(Storage.CONFIG_FILE_PROP, new File(conf, "persistence.xml").getPath());

        IXmlPersistency st = Storage.getInstance();
        byte[] data = {7, 0, 42, (byte) 200};
        st.setBinaryResource("blobs", "blob1", data, true);
        assertArrayEquals(data, (byte[]) st.getBinaryResource("blobs", "blob1").getContent());
        assertTrue(new File(home, "blobs").isDirectory());

        st.setDocument("files", "net.xml", "<net name='core'/>", true);
        Document doc = st.getDocument("files", "net.xml");
        assertEquals("core", doc.getDocumentElement().getAttribute("name"));
        assertEquals("core", st.getResourceAttributeString("files", "xpath:/net/@name"));
    }

    /** The Default plugin's schema check: a STORAGE table of its columns passes, one of other lengths fails. */
    @Test
    public void defaultPluginSchemaCheckFailsOnATableOfOtherColumns() throws Exception {
        Default plugin = defaultPlugin("default");
        Statement st = plugin.getConnection().createStatement();
        st.execute("CREATE TABLE STORAGE (NAME VARCHAR(255), TYPE CHAR(3), VALUE BLOB)");
        assertTrue(plugin.assertSchema());
        st.execute("DROP TABLE STORAGE");
        st.execute("CREATE TABLE STORAGE (NAME VARCHAR(100), TYPE CHAR(2), VALUE BLOB)");
        assertFalse(plugin.assertSchema());
        plugin.close(true);
    }

    /** The Default plugin stores a binary resource of an object that is neither bytes nor text, serialized. */
    @Test
    public void defaultPluginStoresABinaryResourceOfAnObject() throws Exception {
        Default plugin = defaultPlugin("defaultobject");
        plugin.getConnection().createStatement().execute("CREATE TABLE STORAGE (NAME VARCHAR(255), TYPE CHAR(3), VALUE BLOB)");
        BinaryResourceImpl list = new BinaryResourceImpl(null, "list");
        list.setContent(new ArrayList<String>(Arrays.asList("a", "b")));
        assertTrue(plugin.insert(list, true));
        byte[] stored = (byte[]) plugin.getResource("list").getContent();
        assertEquals(list.getContent(), new ObjectInputStream(new ByteArrayInputStream(stored)).readObject());
        plugin.close(true);
    }

    /** A Default plugin on the Derby database of the given name, with the storage of the test's folder. */
    private Default defaultPlugin(String database) throws Exception {
        File conf = tmp.newFolder("config");
        write(new File(conf, "rdbms.properties"), "connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "derby.system.home=" + new File(tmp.getRoot(), "Derby").getPath().replace('\\', '/') + "\n");
        write(new File(conf, "persistence.xml"), "<data-sources/>");
        System.setProperty("dravivio.common.db.junit", "true");
        System.setProperty(Storage.CONFIG_FILE_PROP, new File(conf, "persistence.xml").getPath());
        Storage.getInstance();

        Default plugin = new Default();
        Properties config = new Properties();
        config.setProperty("connection.url", "jdbc:derby:" + database + ";create=true");
        plugin.configure(new Properties(), config);
        return plugin;
    }
}
