package no.dravivio.client.gui.table;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

import no.dravivio.client.util.Filter;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

import org.junit.Test;

/**
 * Sorting of table rows by a column; pasting copied rows into a table.
 */
public class ComparatorsTest {

    private static List rows(Object[] values) {
        List rows = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            Map row = new HashMap();
            row.put("C", values[i]);
            rows.add(row);
        }
        return rows;
    }

    private static String column(List rows) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            b.append(i > 0 ? " " : "").append(((Map) rows.get(i)).get("C"));
        }
        return b.toString();
    }

    @Test
    public void emptyCellsSortLastBothWays() {
        Comparators c = new Comparators();
        List rows = rows(new Object[] {Integer.valueOf(3), null, Integer.valueOf(1), Integer.valueOf(2)});
        c.setSort(true, "C");
        Collections.sort(rows, c.integerComparator);
        assertEquals("1 2 3 null", column(rows));
        c.setSort(false, "C");
        Collections.sort(rows, c.integerComparator);
        assertEquals("3 2 1 null", column(rows));
    }

    @Test
    public void textIgnoresCaseAndOidsCompareByNumbers() {
        Comparators c = new Comparators();
        c.setSort(true, "C");
        List rows = rows(new Object[] {"b", "A", "a", "C"});
        Collections.sort(rows, c.lexStringComparator);
        assertEquals("A a b C", column(rows));
        List oids = new ArrayList();
        oids.add("1.2.10");
        oids.add("1.2.9");
        oids.add("1.2");
        Collections.sort(oids, c.oidComparator);
        assertEquals("[1.2, 1.2.9, 1.2.10]", oids.toString());
    }

    private static Map row(Object c, String hidden) {
        Map row = new HashMap();
        row.put("C", c);
        row.put("H", hidden);
        return row;
    }

    @Test
    public void sortingAModelKeepsEachRowsHiddenData() {
        AxxTableModel model = new AxxTableModel();
        model.setFilter(new Filter(Filter.INCLUDE, new String[] {"C"}));
        model.add(row(Integer.valueOf(2), "two"));
        model.add(row(Integer.valueOf(1), "one"));
        model.setSortColumn("C", true);
        assertEquals(Integer.valueOf(1), model.getRow(0).get("C"));
        assertEquals("one", model.getRow(0).get("H"));
        assertEquals("two", model.getRow(1).get("H"));
    }

    private static AxxTable table(Object a, Object b) {
        Map row = new OrderedMap();
        row.put("A", a);
        row.put("B", b);
        AxxTableModel model = new AxxTableModel();
        model.add(row);
        AxxTable table = new AxxTable(model);
        table.setRowSelectionInterval(0, 0);
        table.setColumnSelectionInterval(0, 1);
        return table;
    }

    /** A table of one row (a, b) whose columns A and B take Strings, both selected. */
    private static AxxTable pasteTarget(Object a, Object b) {
        if (!ResourceService.isCreated()) {
            ResourceService.create();
            ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        }
        AxxTable target = table(a, b);
        Map constraints = new HashMap();
        constraints.put("A", new PropertyConstraint(null, "String", true, false, false, true));
        constraints.put("B", new PropertyConstraint(null, "String", true, false, false, true));
        target.setConstraints(constraints);
        target.getCustomEditor().addEditor(String.class, new DefaultCellEditor(new JTextField()));
        return target;
    }

    @Test
    public void copiedRowWithAnEmptyCellIsPastedByColumnIds() {
        AxxTable source = table(null, "x");
        AxxTable target = pasteTarget("y", "z");

        new TableTransferable.TableData(source, true).paste(target);

        assertEquals("x", ((AxxTableModel) target.getModel()).getRow(0).get("B"));
    }

    /**
     * A copied cell of column B pasted into two selected columns: by column id where the first
     * cell is of another class, into both cells where the classes match.
     */
    @Test
    public void copiedCellIsPastedIntoAWiderSelection() {
        AxxTable byId = pasteTarget(Integer.valueOf(1), "z");
        AxxTable source = table("a", "x");
        source.setColumnSelectionInterval(1, 1);
        TableTransferable.TableData cell = new TableTransferable.TableData(source, false);
        cell.paste(byId);
        assertEquals("x", ((AxxTableModel) byId.getModel()).getRow(0).get("B"));
        AxxTable byValue = pasteTarget("y", "z");
        cell.paste(byValue);
        Map row = ((AxxTableModel) byValue.getModel()).getRow(0);
        assertEquals("x x", row.get("A") + " " + row.get("B"));
    }
}
