package no.dravivio.common.db.xmldb.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.TestProfile;
import no.dravivio.common.db.IResourceModificationListener;
import no.dravivio.common.db.ResourceModificationEvent;
import no.dravivio.common.db.ResourceNotificationHub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.BinaryResource;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

/**
 * The file system XML:DB driver "axxlocal": resources are files of the collection's directory.
 */
public class LocalDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedResourcesAreReadBackFromDisk() throws Exception {
        File dir = new File(tmp.getRoot(), "store");
        String uri = "axxlocal://" + dir.getPath();
        Collection col = new DatabaseImpl().getCollection(uri, null, null);

        XMLResource xml = (XMLResource) col.createResource("conf.xml", XMLResource.RESOURCE_TYPE);
        xml.setContent("<conf><item name='a'/><item name='b'/></conf>");
        col.storeResource(xml);
        BinaryResource bin = (BinaryResource) col.createResource("sub/data.bin", BinaryResource.RESOURCE_TYPE);
        bin.setContent(new byte[] {0, 1, 2, (byte) 255});
        col.storeResource(bin);
        assertTrue(new File(dir, "sub/data.bin").isFile());

        // a new driver has no cache: it reads the files
        Collection again = new DatabaseImpl().getCollection(uri, null, null);
        Resource r = again.getResource("conf");
        assertEquals("conf.xml", r.getId());
        Document doc = (Document) ((XMLResource) r).getContentAsDOM();
        assertEquals("conf", doc.getDocumentElement().getNodeName());
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, (byte[]) again.getResource("sub/data.bin").getContent());
        assertEquals(1, again.listResources().length);
        assertEquals("sub", again.listChildCollections()[0]);
        assertNull(again.getResource("missing"));

        XPathQueryService xpath = (XPathQueryService) again.getService("XPathQueryService", "1.0");
        ResourceSet found = xpath.query("/conf/item/@name");
        assertEquals(2, found.getSize());
        assertEquals("b", found.getResource(1).getContent());

        again.removeResource(again.getResource("conf.xml"));
        assertFalse(new File(dir, "conf.xml").exists());
    }

    @Test
    public void namesLeavingTheCollectionAreRejected() throws Exception {
        File dir = tmp.newFolder("store");
        Collection col = new DatabaseImpl().getCollection("axxlocal://" + dir.getPath(), null, null);
        try {
            col.getResource("../secret");
            org.junit.Assert.fail("resource outside the collection read");
        } catch (org.xmldb.api.base.XMLDBException e) {
            assertEquals(org.xmldb.api.base.ErrorCodes.NO_SUCH_RESOURCE, e.errorCode);
        }
        CollectionManagementService cms = (CollectionManagementService) col.getService("CollectionManagementService", "1.0");
        Collection child = cms.createCollection("maps");
        assertEquals("maps", child.getName());
        cms.removeCollection("maps");
        assertFalse(new File(dir, "maps").exists());
    }

    @Test
    public void aClosedCollectionAndAChildNotThereTellOfNoChange() throws Exception {
        if (ApplicationRunner.getCurrentProfile() == null) {
            TestProfile.set(new ServiceProfile("LocalDatabaseTest"));
        }
        File dir = tmp.newFolder("watched");
        Collection col = new DatabaseImpl().getCollection("axxlocal://" + dir.getPath(), null, null);
        assertNull(col.getChildCollection("later"));
        col.close();
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        IResourceModificationListener listener = new IResourceModificationListener() {
            public void resourceModified(ResourceModificationEvent event) {
                told.add(event.getResourceName());
            }

            public int compareTo(Object o) {
                return o == this ? 0 : 1;
            }
        };
        ResourceNotificationHub.getInstance().addResourceModificationListener(listener);
        try {
            assertTrue(new File(dir, "later").mkdir());
            Files.write(new File(dir, "later/inner.xml").toPath(), "<a/>".getBytes());
            Files.write(new File(dir, "outer.xml").toPath(), "<b/>".getBytes());
            Thread.sleep(2 * FileWatcher.INTERVAL + 500);
            assertFalse(told.toString(), told.contains("inner.xml") || told.contains("outer.xml"));
        } finally {
            ResourceNotificationHub.getInstance().removeResourceModificationListener(listener);
        }
    }
}
