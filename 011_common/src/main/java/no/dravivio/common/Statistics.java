package no.dravivio.common;

import java.util.LinkedList;

/**
 * Mean of the latest samples, kept either for a time window or for a number of samples.
 */
public class Statistics {

    /** Window type: the samples of the last given number of seconds. */
    public static final int TIME = 1;
    /** Window type: the last given number of samples. */
    public static final int COUNT = 2;

    private final int type;
    private final int window;
    /** Entries are long[] {time, value}, oldest first. */
    private final LinkedList samples = new LinkedList();

    /**
     * @param type TIME or COUNT
     * @param window seconds (TIME) or number of samples (COUNT)
     */
    public Statistics(int type, int window) {
        this.type = type;
        this.window = window;
    }

    /**
     * Adds a sample.
     *
     * @param value the sample
     */
    public synchronized void add(long value) {
        samples.addLast(new long[] {System.currentTimeMillis(), value});
        trim();
    }

    /**
     * @return mean of the samples in the window; 0 when there are none
     */
    public synchronized double getMean() {
        trim();
        if (samples.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (Object o : samples) {
            sum += ((long[]) o)[1];
        }
        return (double) sum / samples.size();
    }

    /**
     * @return number of samples in the window
     */
    public synchronized int size() {
        trim();
        return samples.size();
    }

    /**
     * Drops all samples.
     */
    public synchronized void clear() {
        samples.clear();
    }

    private void trim() {
        if (type == TIME) {
            long oldest = System.currentTimeMillis() - window * 1000L;
            while (!samples.isEmpty() && ((long[]) samples.getFirst())[0] < oldest) {
                samples.removeFirst();
            }
        } else {
            while (samples.size() > window) {
                samples.removeFirst();
            }
        }
    }
}
