package no.dravivio.bs.gvp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import no.dravivio.bs.BsFixture;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.ResourceModificationEvent;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.notification.DBResourceModNotification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Collection;

/**
 * The graphical cache over the "map" storage (a folder "maps"): it serves maps from the cache,
 * evicts the earliest one beyond its limit and drops a map when the map changes.
 */
public class GraphicalCacheServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GraphicalCacheService cache;
    private static File maps;

    /**
     * Changes a map in the storage, as a map designer saving it.
     */
    private static void write(String name, String version) throws Exception {
        Storage.getInstance().setDocument("map", name + ".xml", "<map title='" + name + version + "'/>", true);
    }

    private static String get(String name) {
        return cache.get("map", name + ".xml").toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        BsFixture.services();
        maps = tmp.newFolder("maps");
        BsFixture.storage(tmp.getRoot(), BsFixture.local("map", maps));
        for (String name : new String[] {"a", "b", "c"}) {
            write(name, "1");
        }
        Properties props = new Properties();
        props.setProperty("graphicalCache.enabled", "true");
        props.setProperty("graphicalCache.maxMaps", "2");
        cache = new GraphicalCacheService();
        cache.init(props);
    }

    @AfterClass
    public static void stop() throws Exception {
        BsFixture.closeStorage();
    }

    @Test
    public void earliestMapIsEvictedBeyondTheLimit() throws Exception {
        assertEquals("<map title='a1'/>", get("a"));
        write("a", "2");
        assertEquals("<map title='a1'/>", get("a"));
        get("b");
        get("c");
        assertEquals("<map title='a2'/>", get("a"));
        assertEquals("GraphicalCache[#maps2,#templates0,#images0]", cache.toString());
    }

    @Test
    public void changedMapIsDropped() throws Exception {
        get("c");
        write("c", "3");
        assertEquals("<map title='c1'/>", get("c"));
        PrioritizedCollection pc = (PrioritizedCollection) Storage.getInstance().getCollectionsForStorage("map").get(0);
        Collection col = pc.getCollection();
        ResourceModificationEvent ev = new ResourceModificationEvent(col, "c.xml", ResourceModificationEvent.RESOURCE_MODIFIED);
        cache.handleNotification(new DBResourceModNotification(ev, 1), null);
        assertEquals("<map title='c3'/>", get("c"));
    }
}
