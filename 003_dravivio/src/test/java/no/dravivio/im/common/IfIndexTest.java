package no.dravivio.im.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IfIndexTest {

    @Test
    public void slotAndPort() {
        IfIndex i = new IfIndex(3, 2, true);
        assertEquals(3, i.getSlot());
        assertEquals(2, i.getPort());
        assertTrue(i.isWan());
        assertFalse(i.isLan());
        assertEquals(IfIndex.TYPE_WAN, i.getType());
        assertEquals("WAN 3/2", i.toString());

        i.setSlotPort(4, 7);
        i.setWan(false);
        i.setLan(true);
        assertEquals(IfIndex.TYPE_LAN, i.getType());
        assertEquals("LAN 4/7", i.toString());
    }

    @Test
    public void textFormsReadBack() {
        IfIndex wan = new IfIndex("WAN 2/5");
        assertEquals(2, wan.getSlot());
        assertEquals(5, wan.getPort());
        assertTrue(wan.isWan());
        assertEquals(wan, new IfIndex(wan.toString()));

        IfIndex plain = new IfIndex("17");
        assertEquals(17, plain.getIfIndex());
        assertEquals(17, plain.intValue());
        assertEquals("17", plain.toString());
    }

    @Test
    public void linkAggregation() {
        IfIndex lag = new IfIndex(65);
        assertTrue(lag.isLinkAggregation());
        assertEquals(IfIndex.TYPE_LINK_AGGREGATION, lag.getType());
        assertEquals("LAG 65", lag.toString());
        assertEquals(lag, new IfIndex("LAG 65"));
        assertFalse(new IfIndex(64).isLinkAggregation());
        assertFalse(new IfIndex(100).isLinkAggregation());
    }

    @Test
    public void extendedIndexFollowsSlotAndPort() {
        // slot 3 ports 1-4 and slot 4 ports 5-8 carry the port as interface index, others 0
        IfIndexE e = new IfIndexE();
        e.setSlotPort(3, 2);
        assertEquals(2, e.getIfIndex());
        e.setSlotPort(4, 6);
        assertEquals(6, e.getIfIndex());
        e.setSlotPort(4, 2);
        assertEquals(0, e.getIfIndex());
        e.setSlotPort(1, 1);
        assertEquals(0, e.getIfIndex());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesGarbage() {
        new IfIndex("slot three");
    }
}
