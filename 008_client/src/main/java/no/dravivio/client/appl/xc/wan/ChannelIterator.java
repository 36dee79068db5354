package no.dravivio.client.appl.xc.wan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Goes through rows of WAN channels (the keys of a map of rows, as the table model keeps its
 * added, edited or deleted rows) in the order of their "Channel" number: upwards for creating
 * and setting (the channels of a virtual concatenation group are taken into use from the first
 * one), downwards for deleting (they are released from the last one). Rows without a channel
 * number come last, in the order given.
 */
public class ChannelIterator implements Iterator {
    private final Iterator iter;

    /**
     * @param rows the rows (keys of the map)
     * @param ascending true for lowest channel first, false for highest first
     */
    public ChannelIterator(Map rows, final boolean ascending) {
        List list = new ArrayList(rows.keySet());
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                Integer ca = channel(a);
                Integer cb = channel(b);
                if (ca == null || cb == null) {
                    return ca == null ? (cb == null ? 0 : 1) : -1;
                }
                return ascending ? ca.compareTo(cb) : cb.compareTo(ca);
            }
        });
        iter = list.iterator();
    }

    private static Integer channel(Object row) {
        Object value = row instanceof Map ? ((Map) row).get("Channel") : null;
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        if (value != null) {
            try {
                return Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public boolean hasNext() {
        return iter.hasNext();
    }

    public Object next() {
        return iter.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
