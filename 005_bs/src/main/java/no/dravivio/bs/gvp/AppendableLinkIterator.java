package no.dravivio.bs.gvp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;

/**
 * An iterator over the topology links (attribute lists) found so far: items are appended with
 * {@link #add(Object)} until {@link #done()}, and whole iterators with
 * {@link #chain(AxxIterator)}; the chained ones follow the own items. {@link #reset()} empties
 * it for a new query, also after {@link #close()}.
 */
class AppendableLinkIterator extends AbstractAxxIterator {

    private final List items = new ArrayList();
    private final List chained = new ArrayList();
    private int pos = 0;
    private boolean done = false;
    private boolean closed = false;

    public synchronized void add(Object item) {
        items.add(item);
    }

    /**
     * Appends the items of another iterator after those of this one.
     */
    public synchronized void chain(AxxIterator iter) {
        if (iter != null) {
            chained.add(iter);
        }
    }

    /**
     * Marks that no more items are added.
     */
    public synchronized void done() {
        done = true;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Drops all items and chained iterators, ready to be filled again.
     */
    public synchronized void reset() {
        items.clear();
        chained.clear();
        pos = 0;
        done = false;
        closed = false;
    }

    public synchronized boolean hasNext() {
        if (closed) {
            return false;
        }
        if (pos < items.size()) {
            return true;
        }
        for (Iterator it = chained.iterator(); it.hasNext();) {
            if (((AxxIterator) it.next()).hasNext()) {
                return true;
            }
        }
        return false;
    }

    public synchronized Object[] next_n(int n) {
        List result = new ArrayList();
        while (!closed && result.size() < n && pos < items.size()) {
            result.add(items.get(pos++));
        }
        for (Iterator it = chained.iterator(); !closed && result.size() < n && it.hasNext();) {
            AxxIterator iter = (AxxIterator) it.next();
            while (result.size() < n && iter.hasNext()) {
                Object[] batch = iter.next_n(n - result.size());
                if (batch == null || batch.length == 0) {
                    break;
                }
                for (int i = 0; i < batch.length; i++) {
                    result.add(batch[i]);
                }
            }
        }
        return result.toArray();
    }

    /**
     * The number of own items plus those of the chained iterators; unknown if one of these is.
     */
    public synchronized int size() {
        int size = items.size();
        for (Iterator it = chained.iterator(); it.hasNext();) {
            int s = ((AxxIterator) it.next()).size();
            if (s == UNKNOWN_SIZE) {
                return UNKNOWN_SIZE;
            }
            size += s;
        }
        return size;
    }

    /**
     * Ends the iteration; the chained iterators are not closed (they belong to others).
     */
    public synchronized void close() {
        closed = true;
    }

    public String toString() {
        return "AppendableLinkIterator[" + items.size() + " items, " + chained.size() + " chained]";
    }
}
