package no.dravivio.common.thread;

import no.dravivio.common.Logger;

/**
 * Lets at most a given number of threads through at once: a thread calls {@link #block()} before
 * its work and {@link #finished()} after it.
 */
public class ThreadBlocker {

    private static final Logger log = Logger.getLogger();

    private final String name;
    private final int max;
    private final ThreadGroup group;
    private int running = 0;
    private boolean stopped = false;

    /**
     * @param name name used in the log
     * @param max number of threads let through at once
     */
    public ThreadBlocker(String name, int max) {
        this(name, max, null);
    }

    /**
     * @param name name used in the log
     * @param max number of threads let through at once
     * @param group thread group of the threads that use it, or null
     */
    public ThreadBlocker(String name, int max, ThreadGroup group) {
        this.name = name;
        this.max = max;
        this.group = group;
    }

    /**
     * Waits until fewer than max threads are through. Returns at once after stop.
     */
    public synchronized void block() {
        boolean interrupted = false;
        while (running >= max && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                log.debug(name + ": wait interrupted");
                interrupted = true;
            }
        }
        running++;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets the next waiting thread through.
     */
    public synchronized void finished() {
        if (running > 0) {
            running--;
        }
        notify();
    }

    /**
     * Lets all waiting threads through, now and later.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public String toString() {
        return name + "[" + running + "/" + max + (group != null ? ", " + group.getName() : "") + "]";
    }
}
