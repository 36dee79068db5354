package no.dravivio.client.gui.filter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Duration;

/**
 * Filters the rows of a table model by the values of a filter window: for each field with values
 * a row's value must match them (joined by OR and AND, each value compared with its operator,
 * "=" by default). A value matches when it equals the row's value or its text; numbers, dates
 * and durations are compared by their numbers for the other operators.
 */
public class TableFilter {

    private TableFilter() {
    }

    /**
     * A new model with the rows of the model that pass the filter; with no filter, the model
     * itself.
     */
    public static AxxTableModel getFilteredModel(AxxTableModel model, Map filter) {
        if (filter == null) {
            return model;
        }
        AxxTableModel result = new AxxTableModel();
        result.setConstraints(model.getConstraints());
        for (int c = 0; c < model.getColumnCount(); c++) {
            result.addColumn(model.getColumnName(c));
        }
        result.setMonitorAdd(false);
        for (int r = 0; r < model.getRowCount(); r++) {
            Map row = model.getRow(r);
            if (accept(row, filter)) {
                Map copy = new OrderedMap();
                copy.putAll(row);
                result.add(copy);
            }
        }
        result.setMonitorAdd(true);
        return result;
    }

    /**
     * Whether a row passes every field of the filter.
     */
    public static boolean accept(Map row, Map filter) {
        for (Iterator i = filter.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object v = filter.get(key);
            if (!(v instanceof List) || ((List) v).isEmpty()) {
                continue;
            }
            if (!matches(row.get(key), (List) v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates a value list against a cell: terms left to right, AND binding before OR.
     */
    static boolean matches(Object cell, List list) {
        boolean result = false;
        boolean term = true;
        String op = "=";
        boolean haveTerm = false;
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object element = i.next();
            if ("OR".equals(element)) {
                result = result || (haveTerm && term);
                term = true;
                haveTerm = false;
            } else if ("AND".equals(element)) {
                // keep the term, the next value joins it
            } else if (isOperator(element)) {
                op = (String) element;
            } else {
                boolean m = element instanceof LogicalValueRange ? inRange(cell, (LogicalValueRange) element) : compare(cell, op, element);
                term = term && m;
                haveTerm = true;
                op = "=";
            }
        }
        return result || (haveTerm && term);
    }

    private static boolean isOperator(Object o) {
        return ">".equals(o) || "<".equals(o) || ">=".equals(o) || "<=".equals(o) || "!".equals(o) || "=".equals(o);
    }

    private static boolean inRange(Object cell, LogicalValueRange range) {
        Long n = number(cell);
        String expr = range.createExpression("x");
        if (n == null) {
            return false;
        }
        long[] bounds = bounds(expr);
        return n.longValue() >= bounds[0] && n.longValue() <= bounds[1];
    }

    /**
     * The two bounds written in a range expression ("(x &gt;= a AND x &lt;= b)").
     */
    private static long[] bounds(String expr) {
        long[] b = {Long.MIN_VALUE, Long.MAX_VALUE};
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(>=|<=)\\s*(-?\\d+)").matcher(expr);
        while (m.find()) {
            long v = Long.parseLong(m.group(2));
            if (">=".equals(m.group(1))) {
                b[0] = v;
            } else {
                b[1] = v;
            }
        }
        return b;
    }

    private static boolean compare(Object cell, String op, Object value) {
        if ("=".equals(op)) {
            return same(cell, value);
        }
        if ("!".equals(op)) {
            return !same(cell, value);
        }
        Long a = number(cell);
        Long b = number(value);
        if (b == null && cell instanceof Number && value instanceof String) {
            b = parse((String) value);
        }
        int c;
        if (a != null && b != null) {
            c = a.compareTo(b);
        } else if (cell != null && value != null) {
            c = text(cell).compareTo(text(value));
        } else {
            return false;
        }
        if (">".equals(op)) {
            return c > 0;
        }
        if ("<".equals(op)) {
            return c < 0;
        }
        if (">=".equals(op)) {
            return c >= 0;
        }
        return c <= 0;
    }

    private static boolean same(Object cell, Object value) {
        if (cell == null || value == null) {
            return cell == value;
        }
        if (cell.equals(value)) {
            return true;
        }
        Long a = number(cell);
        Long b = number(value);
        if (a != null && b != null && !(value instanceof String)) {
            return a.equals(b);
        }
        return text(cell).equals(text(value)) || cell.toString().equals(value.toString());
    }

    private static String text(Object o) {
        if (o instanceof AxxEnum) {
            return ((AxxEnum) o).getLabel();
        }
        if (o instanceof AxxStringEnum) {
            return ((AxxStringEnum) o).getLabel();
        }
        if (o instanceof MOID) {
            return GUIMOID.getInstance((MOID) o).getLabel();
        }
        return String.valueOf(o);
    }

    private static Long parse(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long number(Object o) {
        if (o instanceof Number) {
            return Long.valueOf(((Number) o).longValue());
        }
        if (o instanceof Date) {
            return Long.valueOf(((Date) o).getTime());
        }
        if (o instanceof Duration) {
            return Long.valueOf(((Duration) o).longValue());
        }
        if (o instanceof AxxEnum) {
            return Long.valueOf(((AxxEnum) o).value());
        }
        return null;
    }
}
