package no.dravivio.common.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;

/**
 * Checks the registered {@link Updatable}s in turn on a daemon thread and fires the changes it
 * finds. The interval, in milliseconds, is the system property "UpdateMonitor.interval"
 * (default 5000).
 */
public class UpdateMonitor implements Runnable {

    private static final Logger log = Logger.getLogger();
    private static UpdateMonitor instance;

    private final List updatables = new ArrayList();
    private final long interval;
    private Thread thread;

    private UpdateMonitor(long interval) {
        this.interval = interval;
    }

    /**
     * @return the monitor; its thread starts with the first registration
     */
    public static synchronized UpdateMonitor getInstance() {
        if (instance == null) {
            instance = new UpdateMonitor(Long.getLong("UpdateMonitor.interval", 5000L).longValue());
        }
        return instance;
    }

    /**
     * @param updatable to be checked from now on
     */
    public synchronized void add(Updatable updatable) {
        if (!updatables.contains(updatable)) {
            updatables.add(updatable);
        }
        if (thread == null) {
            thread = new Thread(this, "UpdateMonitor");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * @param updatable no longer to be checked
     */
    public synchronized void remove(Updatable updatable) {
        updatables.remove(updatable);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            List copy;
            synchronized (this) {
                copy = new ArrayList(updatables);
            }
            for (Iterator i = copy.iterator(); i.hasNext();) {
                Updatable u = (Updatable) i.next();
                try {
                    int type = u.checkUpdated();
                    if (type != 0) {
                        u.fireUpdate(type);
                    }
                } catch (RuntimeException e) {
                    log.error("Update check failed for " + u, e);
                }
            }
        }
    }
}
