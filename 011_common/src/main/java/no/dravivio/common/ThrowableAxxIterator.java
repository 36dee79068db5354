/*
 * Hands out items from a wrapped iterator in batches and turns any AxxRuntimeException found among
 * the items into a thrown exception. If the exception arrives after some items were already
 * gathered, it is held back so that batch returns first. The held exception is then thrown at the
 * start of the next next_n call, and hasNext reports true while it is held.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.msg.AxxRuntimeException;

public class ThrowableAxxIterator extends AbstractAxxIterator {

    private AxxRuntimeException raisedException = null;
    private Iterator inner = null;

    public ThrowableAxxIterator(Iterator iter) {
        this.inner = iter;
    }

    public Object[] next_n(int n) throws AxxRuntimeException {
        if (raisedException != null) {
            AxxRuntimeException toThrow = raisedException;
            raisedException = null;
            throw toThrow;
        }
        ArrayList holder = new ArrayList();
        boolean needReturn = false;
        while (!needReturn) {
            if (inner.hasNext()) {
                Object o = inner.next();
                if (o instanceof AxxRuntimeException) {
                    if (holder.size() > 0) {
                        raisedException = (AxxRuntimeException)o;
                        needReturn = true;
                    } else {
                        throw (AxxRuntimeException)o;
                    }
                } else {
                    holder.add(o);
                    // A batch ends once it holds n items. With n of zero or less this test never
                    // matches, so the batch runs until the inner iterator is exhausted or an
                    // exception item appears.
                    needReturn = n == holder.size();
                }
            } else {
                needReturn = true;
            }
        }
        return holder.toArray();
    }

    public boolean hasNext() {
        if (raisedException != null) {
            return true;
        }
        return inner.hasNext();
    }

    public int size() {
        return -1;
    }

    public void close() {
    }
}
