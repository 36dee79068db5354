package no.dravivio.common.cache;

/**
 * A stamp made of a counter that the source steps on every change. Equal when the counters have
 * the same value.
 */
public class NumberValidityStamp implements ValidityStamp {

    private final Number counter;
    private final String label;

    /**
     * @param counter the counter value
     * @param label what the counter counts, for logs
     */
    public NumberValidityStamp(Number counter, String label) {
        this.counter = counter;
        this.label = label;
    }

    public boolean equals(Object o) {
        return o instanceof NumberValidityStamp && counter.longValue() == ((NumberValidityStamp) o).counter.longValue();
    }

    public int hashCode() {
        return (int) counter.longValue();
    }

    public String toString() {
        return "NumberValidityStamp[" + label + "=" + counter + "]";
    }
}
