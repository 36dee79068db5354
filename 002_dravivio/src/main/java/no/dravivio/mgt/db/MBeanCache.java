/*
 * A read-through cache of Mo objects, keyed by MOID, in front of an MBeanContainerDB. getMBean
 * serves a hit from the map and renews its one-minute expiry; on a miss it loads from the database
 * and caches the result. put stores an Mo directly. A low-priority thread, started by the
 * constructor, wakes every five seconds and removes expired entries until shutdown is called. The
 * map is guarded by synchronizing on the map itself.
 */
package no.dravivio.mgt.db;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

import org.apache.log4j.Category;

public class MBeanCache {
    Category cat = Category.getInstance("mgt.db.MBeanCache");
    private MBeanContainerDB beanDB;
    private HashMap cacheHashMap = new HashMap();
    private ArrayList expiredItems = new ArrayList();
    private long sleepTime = 5000L;
    private Object notifier = new Object();
    private boolean isFinished = false;

    /**
     * Pairs an Mo with an expiry instant one minute after creation or after the last renewal.
     */
    private class Cacheable {
        private Mo mMBean;
        private Date mExpires = null;

        public Cacheable(Mo bean) {
            mMBean = bean;
            mExpires = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mExpires);
            cal.add(Calendar.MINUTE, 1);
            mExpires = cal.getTime();
        }

        /**
         * An entry counts as expired only once its expiry instant lies strictly before now.
         */
        public boolean isExpired() {
            return mExpires.before(new Date());
        }

        public void newExpireTime() {
            mExpires = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mExpires);
            cal.add(Calendar.MINUTE, 1);
            mExpires = cal.getTime();
        }
    }

    Thread cleanUpThread = new Thread(
            new Runnable() {
        public void run() {
            try {
                while (!isFinished) {
                    synchronized (notifier) {
                        // Waits up to sleepTime milliseconds. shutdown's notify ends the wait
                        // early, so the loop can stop without waiting out the full interval.
                        notifier.wait(sleepTime);
                    }
                    // Checked again after waking, so a shutdown during the wait skips the sweep.
                    if (!isFinished) {
                        synchronized (cacheHashMap) {
                            Iterator keyIter = cacheHashMap.keySet().iterator();
                            // Expired keys are collected first and removed afterwards. Removing
                            // from the HashMap while iterating its key set would throw
                            // ConcurrentModificationException.
                            expiredItems.clear();
                            while (keyIter.hasNext()) {
                                MOID key = (MOID) keyIter.next();
                                Cacheable cacheObj = (Cacheable) cacheHashMap.get(key);
                                if (cacheObj.isExpired()) {
                                    expiredItems.add(key);
                                }
                            }
                            for (int i = 0; i < expiredItems.size(); i++) {
                                cacheHashMap.remove((MOID) expiredItems.get(i));
                            }
                        }
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
            , "MBeanCacheCleanup");

    /**
     * Starts the cleanup thread at once. It keeps running until shutdown is called or the thread
     * is interrupted.
     */
    public MBeanCache(MBeanContainerDB db) {
        beanDB = db;
        cleanUpThread.setPriority(Thread.MIN_PRIORITY);
        cleanUpThread.start();
    }

    public void shutdown() {
        isFinished = true;
        synchronized (notifier) {
            notifier.notify();
        }
    }

    public Mo getMBean(MOID moid) throws DBErrorException, InstanceNotFoundException {
        Mo retVal = null;

        synchronized (cacheHashMap) {
            Cacheable cacheObj = (Cacheable) cacheHashMap.get(moid);
            if (cacheObj != null) {
                // A hit renews the expiry, so entries that are read often stay cached.
                cacheObj.newExpireTime();
                retVal = cacheObj.mMBean;
                if (cat.isDebugEnabled())
                    cat.debug("MBean was found in cache....");
            }
        }
        // The database is read outside the lock. If beanDB.getMBean throws
        // InstanceNotFoundException, nothing is cached.
        if (retVal == null) {
            if (cat.isDebugEnabled())
                cat.debug("MBean was NOT in cache, reading from db");
            retVal = beanDB.getMBean(moid);
            synchronized (cacheHashMap) {
                cacheHashMap.put(moid, new Cacheable(retVal));
            }
        }
        return retVal;
    }

    /**
     * A null Mo is ignored. An existing entry with the same id is replaced and gets a fresh
     * expiry.
     */
    public void put(Mo mo) {
        if (mo != null) {
            synchronized (cacheHashMap) {
                cacheHashMap.put(mo.getId(), new Cacheable(mo));
            }
        }
    }
}
