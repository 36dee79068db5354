package no.dravivio.common.thread;

import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.ICleanUp;

import org.quartz.SchedulerException;

/**
 * A factory for creating new thread pools.
 */
public class AxxThreadPoolFactory implements ICleanUp {

    // the list of thread pools
    private static HashMap<String, AxxThreadPool> threadPools = new HashMap<String, AxxThreadPool>();

    // this class instance
    private static AxxThreadPoolFactory instance = null;

    private AxxThreadPoolFactory() {

    }

    /**
     * Create a new ThreadPool with the given name and number of threads if it does not already exists
     */
    public static synchronized AxxThreadPool create(String name, int numThreads) {
        // Pools are keyed by name: a second create with the same name returns the existing pool
        // and ignores numThreads.
        if (!(threadPools.containsKey(name))) {
            AxxThreadPool tp = new AxxThreadPool(name, numThreads);
            threadPools.put(name, tp);
        }
        return threadPools.get(name);
    }

    /**
     * Get the given ThreadPool
     */
    public static AxxThreadPool get(String name) {
        // Not synchronized; returns null for an unknown name.
        return threadPools.get(name);
    }

    /**
     * Clean up the complete factory, and all running threads
     */
    public void cleanUp() {
        // Removing through the iterator avoids a ConcurrentModificationException while emptying
        // the map.
        Iterator<AxxThreadPool> it = threadPools.values().iterator();
        while (it.hasNext()) {
            AxxThreadPool tp = it.next();
            tp.tp.shutdown();
            try {
                tp.scheduler.shutdown();
            } catch (SchedulerException e) {
            }
            it.remove();
        }
        instance = null;
        // cleanUp is final: with the map null, create and get cannot be called afterwards.
        threadPools = null;
    }

    /**
     * Get the object instance
     */
    public static AxxThreadPoolFactory getInstance() {
        if (instance == null) {
            instance = new AxxThreadPoolFactory();
        }
        return instance;
    }
}
