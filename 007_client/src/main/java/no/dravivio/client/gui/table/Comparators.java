package no.dravivio.client.gui.table;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * The row comparators of a table model. Each compares two rows (maps) by the value under the sort
 * column set with setSort, in the sort direction; empty cells sort last. oidComparator compares
 * whole objects by their dotted object identifier (1.2.10 after 1.2.9).
 */
public class Comparators {

    private boolean ascending = true;
    private String sortId;

    /**
     * Base of the row comparators: picks the sort values out of the rows, puts nulls last and
     * turns the order for descending sorts.
     */
    private abstract class RowComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Object v1 = value(o1);
            Object v2 = value(o2);
            if (v1 == null || v2 == null) {
                return v1 == v2 ? 0 : (v1 == null ? 1 : -1);
            }
            int c = compareValues(v1, v2);
            return ascending ? c : -c;
        }

        private Object value(Object row) {
            return row instanceof Map ? ((Map) row).get(sortId) : row;
        }

        protected abstract int compareValues(Object v1, Object v2);
    }

    public final Comparator integerComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            return compareNumbers(v1, v2);
        }
    };

    public final Comparator longComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            return compareNumbers(v1, v2);
        }
    };

    public final Comparator dateComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            if (v1 instanceof Date && v2 instanceof Date) {
                return ((Date) v1).compareTo((Date) v2);
            }
            return v1.toString().compareTo(v2.toString());
        }
    };

    public final Comparator moidComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            if (v1 instanceof MOID && v2 instanceof MOID) {
                MOID m1 = (MOID) v1;
                MOID m2 = (MOID) v2;
                int c = compareText(m1.getClassname(), m2.getClassname());
                if (c != 0) {
                    return c;
                }
                return compareOids(String.valueOf(m1.getObjectId()), String.valueOf(m2.getObjectId()));
            }
            return v1.toString().compareTo(v2.toString());
        }
    };

    public final Comparator axxEnumComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            if (v1 instanceof AxxEnum && v2 instanceof AxxEnum) {
                int a = ((AxxEnum) v1).value();
                int b = ((AxxEnum) v2).value();
                return a < b ? -1 : (a == b ? 0 : 1);
            }
            return v1.toString().compareTo(v2.toString());
        }
    };

    public final Comparator comparableComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
                return ((Comparable) v1).compareTo(v2);
            }
            return v1.toString().compareTo(v2.toString());
        }
    };

    public final Comparator stringComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            return v1.toString().compareTo(v2.toString());
        }
    };

    public final Comparator lexStringComparator = new RowComparator() {
        protected int compareValues(Object v1, Object v2) {
            return compareText(v1.toString(), v2.toString());
        }
    };

    /**
     * Compares objects (not rows) by their object identifier: the object id of a MOID, else the
     * text, read as dot-separated numbers.
     */
    public final Comparator oidComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareOids(oidOf(o1), oidOf(o2));
        }

        private String oidOf(Object o) {
            if (o instanceof MOID) {
                return String.valueOf(((MOID) o).getObjectId());
            }
            return String.valueOf(o);
        }
    };

    /**
     * Sets the column the rows are compared by and the direction.
     */
    public void setSort(boolean ascending, String sortId) {
        this.ascending = ascending;
        this.sortId = sortId;
    }

    private static int compareNumbers(Object v1, Object v2) {
        if (v1 instanceof Number && v2 instanceof Number) {
            long a = ((Number) v1).longValue();
            long b = ((Number) v2).longValue();
            return a < b ? -1 : (a == b ? 0 : 1);
        }
        return v1.toString().compareTo(v2.toString());
    }

    /**
     * Case-insensitive text order; texts equal but for case keep their case order.
     */
    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    }

    /**
     * Compares dotted identifiers part by part, numerically where both parts are numbers.
     */
    static int compareOids(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            try {
                long x = Long.parseLong(pa[i]);
                long y = Long.parseLong(pb[i]);
                c = x < y ? -1 : (x == y ? 0 : 1);
            } catch (NumberFormatException e) {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }
}
