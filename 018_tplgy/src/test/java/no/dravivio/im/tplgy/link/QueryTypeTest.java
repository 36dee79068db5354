package no.dravivio.im.tplgy.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.OperationException;

import org.junit.Test;

/**
 * The bits of a query type of the LinkManager: 0x20 trunks, 0x40 links, 0x800 free ports; a query
 * list without QueryType asks for both.
 */
public class QueryTypeTest {

    private static LinkManager manager() {
        LinkManager m = new LinkManager(null);
        m.onCreate();
        return m;
    }

    @Test
    public void bitsOfTheQueryType() {
        assertTrue(LinkManager.getFreeBitSet(0x860));
        assertFalse(LinkManager.getFreeBitSet(0x60));
        assertEquals(0x60, LinkManager.extractType(new AttributeList()));
        assertEquals(0x40, LinkManager.extractType(new LinkQuery()));
        assertEquals(0x20, LinkManager.extractType(new TrunkQuery()));
    }

    @Test
    public void whereInfoFollowsTheBits() {
        LinkManager m = manager();
        MBeanAttributeInfo[] trunk = m.getWhereInfo(0x20);
        assertEquals("ANe", trunk[0].getName());
        assertEquals("ZNe", trunk[1].getName());
        assertEquals(2, trunk.length);

        MBeanAttributeInfo[] freePorts = m.getWhereInfo(0x840);
        assertEquals(1, freePorts.length);
        assertEquals("ANe", freePorts[0].getName());
        try {
            m.getWhereInfo(0x800);
            fail("no trunk or link bit accepted");
        } catch (OperationException expected) {
            // neither kind
        }
    }

    /** A free trunk query (0x820) is offered the two end NEs, as a trunk query is, and no empty entry. */
    @Test
    public void whereInfoOfFreeTrunksHasTheEndNesAlone() {
        MBeanAttributeInfo[] free = manager().getWhereInfo(0x820);
        assertEquals(2, free.length);
        assertEquals("ZNe", free[1].getName());
    }

    @Test
    public void selectInfoOfFreePortsWithoutTrunkOrLinkIsEmpty() {
        LinkManager m = manager();
        assertEquals(3, m.getSelectInfo(0x840).length);
        assertEquals(0, m.getSelectInfo(0x800).length);
    }
}
