package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Legal values of an {@link AxxInteger}: ranges and single values, some of them with a name.
 * As text (the "val" of a constraints file) items are separated by ',' or ';': "n", "min..max"
 * or "name=n", e.g. "1..100, unlimited=-1".
 */
public class AxxIntConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Ranges as long[] {min, max}. */
    private final List ranges = new ArrayList();
    /** Name to value, in the order given. */
    private final Map names = new LinkedHashMap();

    public AxxIntConstraint() {
        super();
    }

    public AxxIntConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * Adds the items of a text to a constraint.
     *
     * @param con the constraint
     * @param val the text, e.g. "0..10, 20, none=-1"
     * @throws NumberFormatException on an item that is no number, range or named number
     */
    public static void parseIntegerConstraint(AxxIntConstraint con, String val) {
        StringTokenizer st = new StringTokenizer(val, ",;");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() == 0) {
                continue;
            }
            int eq = item.indexOf('=');
            int dots = item.indexOf("..");
            if (eq > 0) {
                con.addName(item.substring(0, eq).trim(), Long.parseLong(item.substring(eq + 1).trim()));
            } else if (dots > 0) {
                con.addRange(Long.parseLong(item.substring(0, dots).trim()), Long.parseLong(item.substring(dots + 2).trim()));
            } else {
                long v = Long.parseLong(item);
                con.addRange(v, v);
            }
        }
    }

    /**
     * @param min lowest legal value
     * @param max highest legal value
     */
    public synchronized void addRange(long min, long max) {
        ranges.add(new long[] {Math.min(min, max), Math.max(min, max)});
    }

    /**
     * Makes a value legal under a name.
     *
     * @param name the name
     * @param value the value
     */
    public synchronized void addName(String name, long value) {
        names.put(name, Long.valueOf(value));
    }

    /**
     * @return the names of the named values
     */
    public synchronized Set getNames() {
        return names.keySet();
    }

    /**
     * @param name a name
     * @return its value, or null
     */
    public synchronized Long getNamedValue(String name) {
        return (Long) names.get(name);
    }

    /**
     * @param value a value
     * @return its name, or null
     */
    public synchronized String getName(long value) {
        for (Iterator i = names.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Long) e.getValue()).longValue() == value) {
                return (String) e.getKey();
            }
        }
        return null;
    }

    /**
     * @return the lowest value of the ranges; Long.MIN_VALUE when there are none
     */
    public synchronized long getMinValue() {
        long min = Long.MAX_VALUE;
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            min = Math.min(min, ((long[]) i.next())[0]);
        }
        return ranges.isEmpty() ? Long.MIN_VALUE : min;
    }

    /**
     * @return the highest value of the ranges; Long.MAX_VALUE when there are none
     */
    public synchronized long getMaxValue() {
        long max = Long.MIN_VALUE;
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            max = Math.max(max, ((long[]) i.next())[1]);
        }
        return ranges.isEmpty() ? Long.MAX_VALUE : max;
    }

    /**
     * @param value a value
     * @return true when it is named, or lies in a range, or there are no ranges
     */
    public synchronized boolean isLegal(long value) {
        if (names.containsValue(Long.valueOf(value))) {
            return true;
        }
        if (ranges.isEmpty()) {
            return true;
        }
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            long[] r = (long[]) i.next();
            if (value >= r[0] && value <= r[1]) {
                return true;
            }
        }
        return false;
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        if (v instanceof String) {
            Long named = getNamedValue((String) v);
            if (named != null) {
                return true;
            }
            try {
                v = Long.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return v instanceof Number && isLegal(((Number) v).longValue());
    }

    /**
     * @param value a Number, or a number or value name as text
     * @return a value of this constraint
     */
    public AxxValue createValue(Object value) {
        AxxInteger result = new AxxInteger();
        bind(result);
        Object v = raw(value);
        Long named = v instanceof String ? getNamedValue((String) v) : null;
        result.setValue(named != null ? named : v);
        return result;
    }

    /**
     * @return the ranges and names, e.g. "1..100, unlimited(-1)"
     */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            long[] r = (long[]) i.next();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(r[0]);
            if (r[1] != r[0]) {
                sb.append("..").append(r[1]);
            }
        }
        for (Iterator i = names.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('(').append(e.getValue()).append(')');
        }
        return sb.toString();
    }
}
