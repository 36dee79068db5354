/*
 * Hands out the contents of an XML:DB ResourceSet, not its Resource objects, in batches. The set
 * is kept for size queries, while one ResourceIterator taken at construction drives both hasNext
 * and next_n, so they advance the same cursor. close releases that cursor.
 */
package no.dravivio.common.db.xmldb;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class AxxResourceIterator extends AbstractAxxIterator {
    private ResourceSet res;
    private ResourceIterator resIter;
    private Logger log;

    public AxxResourceIterator(ResourceSet res) throws XMLDBException {
        this.res = res;
        resIter = res.getIterator();
        log = Logger.getLogger();
    }

    public ResourceSet getResourceSet() {
        return res;
    }

    // inherit doc comment
    @SuppressWarnings("unchecked")
    public Object[] next_n(int n) {
        Object[] rc = null;
        FastArrayList list = new FastArrayList();

        try {
            // Stops at n items or when the set runs out, so an n of zero or less yields an empty
            // array.
            while (list.size() < n && resIter.hasMoreResources()) {
                Resource res = resIter.nextResource();
                list.add(res.getContent());
            }
        } catch (XMLDBException e) {
            // Errors with code 300 are not logged. In every case the contents collected before the
            // failure are still returned.
            if (300 != e.errorCode) {
                log.error("Exception occurred", e);
            }
        }

        rc = new Object[list.size()];

        if (0 < list.size()) {
            list.toArray(rc);
        }

        return rc;
    }

    // inherit doc comment
    public boolean hasNext() {
        boolean rc = false;
        try {
            // A failed check reports false, so callers simply stop iterating.
            rc = resIter.hasMoreResources();
        } catch (XMLDBException e) {
            if (300 != e.errorCode) {
                log.warn("Exception occurred when requesting next confirmation.", e);
            }
        }
        return rc;
    }

    // inherit doc comment
    public int size() {
        int rc = -1;
        try {
            // The long size is narrowed to int, and -1 signals a failed query.
            rc = (int) res.getSize();
        } catch (XMLDBException e) {
            log.error("Exception when querying ResourceSet for size.", e);
        }
        return rc;
    }

    // inherit doc comment
    public void close() {
        if (resIter instanceof ICleanUp) {
            ((ICleanUp)resIter).cleanUp();
        }
        // Iteration methods must not be called after close, because the cursor reference is
        // dropped here.
        resIter = null;
    }
}
