package no.dravivio.common.thread;

import java.util.LinkedList;

/**
 * A first-in first-out queue shared by several threads. {@link #remove()} waits for an entry.
 */
public class MTQueue {

    private final LinkedList list = new LinkedList();
    private boolean stopped = false;

    /**
     * @param o entry to add at the end
     */
    public synchronized void add(Object o) {
        list.addLast(o);
        notify();
    }

    /**
     * Takes the first entry, waiting until there is one.
     *
     * @return the entry, or null once the queue is stopped or the wait is interrupted
     */
    public synchronized Object remove() {
        while (list.isEmpty() && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (stopped) {
            return null;
        }
        return list.removeFirst();
    }

    /**
     * @return number of entries waiting
     */
    public synchronized int size() {
        return list.size();
    }

    /**
     * Wakes all waiting threads; from now on remove gives null.
     */
    public synchronized void stop() {
        stopped = true;
        list.clear();
        notifyAll();
    }
}
