package no.dravivio.il.snmp.strategy.idx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import no.dravivio.il.snmp.FakeAdapter;

import org.junit.Test;

/**
 * Parsing of oidFormat formats and building SNMP row indexes with them.
 */
public class IndexBuilderTest {

    private static String build(String index, String format, String offsets) {
        IndexMapper[] m = IndexBuilder.getMappers(format, offsets);
        assertNotNull("format " + format, m);
        return IndexBuilder.buildIndex(index, m, FakeAdapter.create().adapter());
    }

    @Test
    public void reordersParts() {
        assertEquals("2.3", build("3.2", "$2.$1", null));
        assertEquals("3.2", build("3.2", "$1.$2", null));
    }

    @Test
    public void restOfTheIndexAndConstants() {
        assertEquals("1.3.2", build("3.2", "1.$1*", null));
        assertEquals("3.2.7", build("3.2", "$1*.7", null));
        assertEquals("4.5.6", build("4.5.6", "$1*", null));
    }

    @Test
    public void offsetsAreAddedToNumericParts() {
        assertEquals("3.1", build("3.2", "$1.$2", "0,-1"));
        assertEquals("13.2", build("3.2", "$1.$2", "10"));
    }

    @Test
    public void lookupPartsAskTheNe() {
        FakeAdapter fake = FakeAdapter.create();
        fake.values.put("ifMap.3.2", "17");
        IndexMapper[] m = IndexBuilder.getMappers("ifMap[$1.$2].$2", "1");
        assertNotNull(m);
        assertEquals("18.2", IndexBuilder.buildIndex("3.2", m, fake.adapter()));
    }

    @Test
    public void badFormatsGiveNoMappers() {
        assertNull(IndexBuilder.getMappers("", null));
        assertNull(IndexBuilder.getMappers("$0", null));
        assertNull(IndexBuilder.getMappers("$1.$x", null));
        assertNull(IndexBuilder.getMappers("name[$1", null));
        assertNull(IndexBuilder.getMappers("$1", "0,1,2"));
    }
}
