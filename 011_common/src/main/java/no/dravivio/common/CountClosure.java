/*
 * Counts calls to execute and ignores the object passed, for use as a Commons Collections Closure.
 */
package no.dravivio.common;

import org.apache.commons.collections.Closure;

public class CountClosure implements Closure {

    private long count;

    public CountClosure() {
        count = 0;
    }

    // Interface Closure
    public void execute(Object o) {
        count++;
    }

    public long getCount() {
        return count;
    }

}
