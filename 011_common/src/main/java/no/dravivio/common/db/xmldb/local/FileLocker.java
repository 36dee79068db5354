package no.dravivio.common.db.xmldb.local;

import java.util.HashMap;
import java.util.Map;

/**
 * In-process locks on resource ids, one per id. A thread may take a lock it already holds again;
 * it is freed when released as often as taken. Releasing a lock the thread does not hold does
 * nothing.
 */
public class FileLocker {

    private final String name;
    /** Held locks by id. */
    private final Map locks = new HashMap();

    private static class Lock {
        Thread owner;
        int count;
    }

    /**
     * @param name name of the lock set, shown by toString
     */
    public FileLocker(String name) {
        this.name = name;
    }

    /**
     * Takes the lock of an id, waiting while another thread holds it.
     *
     * @param id resource id
     */
    public synchronized void acquireFileLock(String id) {
        Thread me = Thread.currentThread();
        Lock lock = (Lock) locks.get(id);
        while (null != lock && lock.owner != me) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for lock on " + id);
            }
            lock = (Lock) locks.get(id);
        }
        if (null == lock) {
            lock = new Lock();
            lock.owner = me;
            locks.put(id, lock);
        }
        lock.count++;
    }

    /**
     * Releases the lock of an id once.
     *
     * @param id resource id
     */
    public synchronized void releaseFileLock(String id) {
        Lock lock = (Lock) locks.get(id);
        if (null != lock && lock.owner == Thread.currentThread()) {
            lock.count--;
            if (0 == lock.count) {
                locks.remove(id);
                notifyAll();
            }
        }
    }

    public String toString() {
        return "FileLocker[" + name + "]";
    }
}
