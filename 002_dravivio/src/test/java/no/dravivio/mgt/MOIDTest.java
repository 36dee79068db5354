package no.dravivio.mgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MOIDTest {

    @Test
    public void stringFormParsesBack() {
        MOID moid = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", new RID("127.0.0.18"));
        assertEquals("MOID[no.dravivio.im.AXXEDGE.sdh.SDHPort,sdh:1.2,127.0.0.18]", moid.toString());
        assertEquals(moid, MOID.createMOID(moid.toString()));

        MOID pattern = new MOID("no.dravivio.im.NE", null, null);
        assertEquals("MOID[no.dravivio.im.NE,,]", pattern.toString());
        assertEquals(pattern, MOID.createMOID(pattern.toString()));
        assertFalse(pattern.isComplete());
        assertTrue(MOID.NULL.isNull());
    }

    @Test
    public void partialAndOddForms() {
        MOID onlyClass = MOID.createMOID("MOID[equipment]");
        assertEquals("equipment", onlyClass.getClassname());
        assertNull(onlyClass.getObjectId());
        assertNull(onlyClass.getResourceId());

        // the object id may hold commas: the class ends at the first, the RID starts after the last
        MOID link = MOID.createMOID("MOID[cls,a,b,DBResource]");
        assertEquals("a,b", link.getObjectId().getId());
        assertEquals(new RID("DBResource"), link.getResourceId());

        assertFalse(MOID.isMOID("Path[x]"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoMoidIsRefused() {
        MOID.createMOID("NE:127.0.0.1");
    }

    @Test
    public void contextAndIndexParts() {
        MOID lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", "<LANX>lanx:3.12", null);
        assertEquals("<LANX>", lanx.getContext());
        assertEquals("", new MOID("c", "sdh:1.2", null).getContext());
        assertEquals("3.12", MOIDUtil.getIndexPart(lanx));
        assertEquals(Integer.valueOf(12), MOIDUtil.parseIntIndexAt(lanx, 2));
        assertEquals("127.0.0.1", MOIDUtil.getIndexPart(new MOID("no.dravivio.im.NE", "NE:127.0.0.1", null)));
    }
}
