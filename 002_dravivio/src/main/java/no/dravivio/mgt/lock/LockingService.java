package no.dravivio.mgt.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks objects (e.g. MOIDs) across threads for the time of an operation on them. A thread
 * prepares the object with a strategy, locks it, and unlocks it when done; the lock is reentrant
 * for the thread holding it.
 */
public final class LockingService {
    private static final Map<Object, ReentrantLock> locks = new HashMap<Object, ReentrantLock>();

    private LockingService() {
    }

    /**
     * Makes the object lockable with the given strategy.
     */
    public static void prepare(Object key, LockingStrategy strategy) {
        synchronized (locks) {
            if (!locks.containsKey(key)) {
                locks.put(key, new ReentrantLock());
            }
        }
    }

    /**
     * Waits until no other thread holds the object, then holds it.
     *
     * @throws IllegalStateException if the object was not prepared
     */
    public static void lock(Object key) {
        ReentrantLock lock;
        synchronized (locks) {
            lock = locks.get(key);
        }
        if (lock == null) {
            throw new IllegalStateException("Not prepared for locking: " + key);
        }
        lock.lock();
    }

    /**
     * Releases the object if the current thread holds it; does nothing otherwise.
     */
    public static void unlock(Object key) {
        ReentrantLock lock;
        synchronized (locks) {
            lock = locks.get(key);
        }
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
