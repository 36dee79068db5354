package no.dravivio.im.common.fabric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;

/**
 * Iterates the results of a batch operation, in the given batch size. A result is the entity's
 * MoAttributeList, or the exception that stopped the batch.
 */
public class BatchResultIterator extends AbstractAxxIterator {

    private final Iterator results;
    private final int batchSize;

    public BatchResultIterator(Iterator results, int batchSize) {
        this.results = results;
        this.batchSize = (batchSize < 1) ? 1 : batchSize;
    }

    public Object[] next_n(int n) {
        List batch = new ArrayList();
        while (batch.size() < n && results.hasNext()) {
            batch.add(results.next());
        }
        return batch.toArray();
    }

    public int getPreferredBatchSize() {
        return batchSize;
    }

    public boolean hasNext() {
        return results.hasNext();
    }

    public int size() {
        return AxxIterator.UNKNOWN_SIZE;
    }

    public void close() {
    }
}
