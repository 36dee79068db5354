package no.dravivio.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Filters of attribute and column names.
 */
public class FilterTest {

    @Test
    public void includeExcludeAndNone() {
        Filter in = new Filter(Filter.INCLUDE, new String[] {"Name", "State"});
        assertTrue(in.isValid("Name"));
        assertFalse(in.isValid("Index"));

        Filter ex = new Filter(Filter.EXCLUDE, new String[] {"Name"});
        assertFalse(ex.isValid("Name"));
        assertTrue(ex.isValid("Index"));

        assertTrue(new Filter(Filter.NONE).isValid("anything"));
    }

    @Test
    public void retainAllKeepsOrderOfTheNamesKept() {
        Filter f = new Filter(Filter.INCLUDE, new String[] {"C", "A", "B"});
        f.retainAll(new Filter(Filter.INCLUDE, new String[] {"B", "C", "X"}));
        assertEquals("[C, B]", f.toArrayList().toString());

        Filter g = new Filter(Filter.INCLUDE, new String[] {"C", "A", "B"});
        g.retainAll(new Filter(Filter.EXCLUDE, new String[] {"A"}));
        assertEquals("[C, B]", g.toArrayList().toString());
    }
}
