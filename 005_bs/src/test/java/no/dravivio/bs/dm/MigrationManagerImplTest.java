package no.dravivio.bs.dm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import no.dravivio.bs.BsFixture;
import no.dravivio.common.FileUtil;
import no.dravivio.common.StatusFeedbackSink;
import no.dravivio.common.db.Storage;
import no.dravivio.il.db.MBeansDbMap;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data migration: the MBeans of the database are exported to files and imported into another
 * database.
 */
public class MigrationManagerImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MBEANS = "<data-source name='mbeans'><connection uri='xmldb:axxrdbms://mbeans' priority='1'"
        + " class='no.dravivio.common.db.xmldb.rdbms.DatabaseImpl'>"
        + "<property name='plugin.mbeans' value='no.dravivio.il.db.impl.RdbmsMBeansPlugin'/>"
        + "<property name='plugin.relations' value='no.dravivio.il.db.impl.RdbmsRelPlugin'/></connection></data-source>";

    private final MOID user = new MOID("no.dravivio.coreim.usermgt.User", "moved", new RID("DBResource"));

    @After
    public void close() throws Exception {
        BsFixture.closeStorage();
    }

    @Test
    public void mbeansAreExportedAndImported() throws Throwable {
        BsFixture.services();
        File dir = tmp.newFolder("export");
        BsFixture.storage(tmp.newFolder("source"), MBEANS);
        Date created = new Date(1234567890123L);
        AttributeList atts = new AttributeList();
        atts.add("Name", "Moved");
        atts.add("Created", created);
        MBeansDbMap map = new MBeansDbMap();
        map.put(user, atts);
        Storage.getInstance().setBinaryResource("mbeans", user.toString(), (Object) map);
        MigrationManagerImpl out = new MigrationManagerImpl();
        out.getTargetRelease();
        out.exportDB(dir, new StatusFeedbackSink(null));
        BsFixture.closeStorage();

        BsFixture.storage(tmp.newFolder("target"), MBEANS);
        new MigrationManagerImpl().importDB(dir, new StatusFeedbackSink(null));
        Map imported = (Map) Storage.getInstance().getResource("mbeans", user.toString()).getContent();
        assertEquals("Moved", ((AttributeList) imported.get(user)).getValue("Name"));
        assertEquals(created, ((AttributeList) imported.get(user)).getValue("Created"));
    }

    /** An upgrade's copy of a file into a target folder that can't be made fails. */
    @Test(expected = IOException.class)
    public void copyIntoATargetFolderThatCantBeMadeFails() throws Exception {
        File seqnum = new File(tmp.newFolder("installed"), "datastore/seqnum.bin");
        seqnum.getParentFile().mkdirs();
        seqnum.createNewFile();
        File target = tmp.newFolder("new");
        new File(target, "datastore").createNewFile(); // a file where the copy's folder goes
        FileUtil.copyRelative(seqnum.getParentFile().getParentFile(), target, seqnum);
    }
}
