package no.dravivio.client.gui.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The row filter of the filter windows: values of a field joined by OR and AND, with operators
 * and ranges.
 */
public class TableFilterTest {

    private static Map row(Object name, Object count) {
        Map row = new HashMap();
        row.put("Name", name);
        row.put("Count", count);
        return row;
    }

    private static Map filter(String key, Object[] values) {
        Map f = new HashMap();
        f.put(key, Arrays.asList(values));
        return f;
    }

    @Test
    public void valuesOfAFieldAreJoinedByOr() {
        Map f = filter("Name", new Object[] {"ne1", "OR", "ne2"});
        assertTrue(TableFilter.accept(row("ne1", 1), f));
        assertTrue(TableFilter.accept(row("ne2", 1), f));
        assertFalse(TableFilter.accept(row("ne3", 1), f));
    }

    @Test
    public void operatorsCompareNumbersAndAndBindsFirst() {
        Map f = filter("Count", new Object[] {">", Integer.valueOf(5), "AND", "<=", Integer.valueOf(10), "OR", Integer.valueOf(0)});
        assertTrue(TableFilter.accept(row("x", Integer.valueOf(10)), f));
        assertTrue(TableFilter.accept(row("x", Integer.valueOf(0)), f));
        assertFalse(TableFilter.accept(row("x", Integer.valueOf(5)), f));
        assertFalse(TableFilter.accept(row("x", Integer.valueOf(11)), f));
    }

    @Test
    public void operatorsCompareANumberCellWithAValuePickedAsText() {
        // the default possible-values list gives the value as text: 9 is less than 10
        Map f = filter("Count", new Object[] {">", "10"});
        assertFalse(TableFilter.accept(row("x", Integer.valueOf(9)), f));
        assertTrue(TableFilter.accept(row("x", Integer.valueOf(11)), f));
    }

    @Test
    public void notAndRangesAndEmptyFields() {
        assertFalse(TableFilter.accept(row("ne1", 1), filter("Name", new Object[] {"!", "ne1"})));
        assertTrue(TableFilter.accept(row("ne2", 1), filter("Name", new Object[] {"!", "ne1"})));
        Map range = filter("Count", new Object[] {new LogicalValueRange("3~7")});
        assertTrue(TableFilter.accept(row("x", Long.valueOf(3)), range));
        assertFalse(TableFilter.accept(row("x", Long.valueOf(8)), range));
        // a field without values does not filter
        assertTrue(TableFilter.accept(row("x", null), filter("Count", new Object[0])));
    }
}
