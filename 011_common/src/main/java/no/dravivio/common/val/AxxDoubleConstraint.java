package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Legal values of an {@link AxxDouble}: ranges and single values. As text items are separated by
 * ',' or ';': "x" or "min..max", e.g. "0.5..10.0, 20".
 */
public class AxxDoubleConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Ranges as double[] {min, max}. */
    private final List ranges = new ArrayList();

    public AxxDoubleConstraint() {
        super();
    }

    public AxxDoubleConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * Adds the ranges of a text to a constraint.
     *
     * @param con the constraint
     * @param val the text
     * @throws NumberFormatException on an item that is no number or range
     */
    public static void parseDoubleConstraint(AxxDoubleConstraint con, String val) {
        StringTokenizer st = new StringTokenizer(val, ",;");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() == 0) {
                continue;
            }
            int dots = item.indexOf("..");
            if (dots > 0) {
                con.addRange(Double.parseDouble(item.substring(0, dots).trim()),
                        Double.parseDouble(item.substring(dots + 2).trim()));
            } else {
                double v = Double.parseDouble(item);
                con.addRange(v, v);
            }
        }
    }

    public synchronized void addRange(double min, double max) {
        ranges.add(new double[] {Math.min(min, max), Math.max(min, max)});
    }

    public synchronized double getMinValue() {
        double min = Double.POSITIVE_INFINITY;
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            min = Math.min(min, ((double[]) i.next())[0]);
        }
        return ranges.isEmpty() ? -Double.MAX_VALUE : min;
    }

    public synchronized double getMaxValue() {
        double max = Double.NEGATIVE_INFINITY;
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            max = Math.max(max, ((double[]) i.next())[1]);
        }
        return ranges.isEmpty() ? Double.MAX_VALUE : max;
    }

    /**
     * @param value a value
     * @return true when it lies in a range, or there are no ranges
     */
    public synchronized boolean isLegal(double value) {
        if (ranges.isEmpty()) {
            return true;
        }
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            double[] r = (double[]) i.next();
            if (value >= r[0] && value <= r[1]) {
                return true;
            }
        }
        return false;
    }

    public boolean isLegal(Object value) {
        Object v = raw(value);
        if (v instanceof String) {
            try {
                v = Double.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return v instanceof Number && isLegal(((Number) v).doubleValue());
    }

    public AxxValue createValue(Object value) {
        AxxDouble result = new AxxDouble();
        bind(result);
        result.setValue(raw(value));
        return result;
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = ranges.iterator(); i.hasNext();) {
            double[] r = (double[]) i.next();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(r[0]);
            if (r[1] != r[0]) {
                sb.append("..").append(r[1]);
            }
        }
        return sb.toString();
    }
}
