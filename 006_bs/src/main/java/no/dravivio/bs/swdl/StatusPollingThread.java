package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * Polls the progress of the running operations, one per download module: every few seconds the
 * module's destination updates the operation's entry (getProgress) and the entry goes to the
 * status listeners. Polling of an operation ends when its entry is idle (0), failed (2) or
 * finished (7), when it is stopped, or when its time is up.
 * <p>
 * The polling thread runs while there is something to poll.
 */
public class StatusPollingThread implements Runnable {

    private static Logger log = Logger.getLogger(StatusPollingThread.class);

    /** Time between two polls of an operation, in milliseconds. */
    public static final long POLL_INTERVAL = 2000L;
    /** Time an operation is polled at most unless told otherwise, in milliseconds. */
    public static final long DEFAULT_TIMEOUT = 3600000L;

    private static StatusPollingThread instance;

    /** One polled operation. */
    private static class Polling {
        final SoftwareEntry entry;
        final DownloadModuleId id;
        final long deadline;
        long nextPoll;
        long requestedNext;

        Polling(SoftwareEntry entry, DownloadModuleId id, long deadline, long nextPoll) {
            this.entry = entry;
            this.id = id;
            this.deadline = deadline;
            this.nextPoll = nextPoll;
        }
    }

    private final IDownloadStatus feedback;
    private final SWDownload swDownload;
    private final List<Polling> pollings = new ArrayList<Polling>();
    private Thread thread;

    private StatusPollingThread(IDownloadStatus feedback, SWDownload swDownload) {
        this.feedback = feedback;
        this.swDownload = swDownload;
    }

    /**
     * Makes the poller of a software download service; it becomes the one getInstance returns.
     *
     * @param feedback where the polled entries are reported
     * @param swDownload finds the destination of a module
     */
    public static synchronized StatusPollingThread create(IDownloadStatus feedback, SWDownload swDownload) {
        if (instance != null) {
            instance.stopAllPolling();
        }
        instance = new StatusPollingThread(feedback, swDownload);
        return instance;
    }

    public static synchronized StatusPollingThread getInstance() {
        return instance;
    }

    /**
     * Polls the operation for an hour at most.
     */
    public void addPolling(SoftwareEntry entry, DownloadModuleId id) {
        addPolling(entry, id, DEFAULT_TIMEOUT);
    }

    /**
     * Polls the operation of a module, instead of the one polled for it before.
     *
     * @param timeout how long to poll at most, in milliseconds
     */
    public synchronized void addPolling(SoftwareEntry entry, DownloadModuleId id, long timeout) {
        if (entry.getModuleId() == null) {
            entry.setModuleId(id);
        }
        Polling old = find(id);
        if (old != null) {
            pollings.remove(old);
        }
        long now = System.currentTimeMillis();
        pollings.add(new Polling(entry, id, now + timeout, now + POLL_INTERVAL));
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "SWDL status polling");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    /**
     * @return the entry of the operation polled for the module, or null
     */
    public synchronized SoftwareEntry getPollingEntry(DownloadModuleId id) {
        Polling p = find(id);
        return (p != null) ? p.entry : null;
    }

    /**
     * @return true if an operation of the element is polled
     */
    public synchronized boolean hasAnyPollingForThisNE(MOID ne) {
        Iterator<Polling> it = pollings.iterator();
        while (it.hasNext()) {
            MOID n = it.next().id.getNe();
            if (n == null ? ne == null : n.equals(ne)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets when the operation is polled next.
     *
     * @param time not before this time (milliseconds since 1970); 0 polls it at once, and at the
     *            usual interval after that
     */
    public synchronized void setNextPollingTime(SoftwareEntry entry, long time) {
        Polling p = find(entry);
        if (p != null) {
            p.requestedNext = time;
            if (time == 0) {
                p.nextPoll = 0;
                notifyAll();
            }
        }
    }

    /**
     * Stops polling the operation of the entry.
     */
    public synchronized void stopPolling(SoftwareEntry entry) {
        Polling p = find(entry);
        if (p != null) {
            pollings.remove(p);
            notifyAll();
        }
    }

    /**
     * Stops polling everything.
     */
    public synchronized void stopAllPolling() {
        pollings.clear();
        notifyAll();
    }

    /**
     * Reports the entry to the status listeners now.
     */
    public void directFeedback(DownloadModuleId id, SoftwareEntry entry) {
        if (entry.getModuleId() == null) {
            entry.setModuleId(id);
        }
        feedback.refreshStatus(entry, id);
    }

    public void run() {
        Polling next;
        while ((next = waitForNext()) != null) {
            poll(next);
        }
    }

    /** @return the next polling that is due, waiting for it; null when there is none left */
    private synchronized Polling waitForNext() {
        while (!pollings.isEmpty()) {
            long now = System.currentTimeMillis();
            Polling due = null;
            long wait = Long.MAX_VALUE;
            Iterator<Polling> it = pollings.iterator();
            while (it.hasNext()) {
                Polling p = it.next();
                if (p.nextPoll <= now) {
                    due = p;
                    break;
                }
                wait = Math.min(wait, p.nextPoll - now);
            }
            if (due != null) {
                return due;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            }
        }
        thread = null;
        return null;
    }

    private void poll(Polling p) {
        try {
            ISoftwareDestination dest = swDownload.getDestination(p.id);
            if (dest != null) {
                dest.getProgress(p.entry);
            }
            feedback.refreshStatus(p.entry, p.id);
        } catch (RuntimeException e) {
            log.warn("Polling the status of " + p.id + " failed", e);
        }
        synchronized (this) {
            if (!pollings.contains(p)) {
                return;
            }
            long now = System.currentTimeMillis();
            int status = p.entry.getStatusInt();
            if (status == 0 || status == 2 || status == 7) {
                pollings.remove(p);
            } else if (now > p.deadline) {
                log.warn("Gave up polling the status of " + p.id);
                pollings.remove(p);
            } else {
                p.nextPoll = Math.max(now + POLL_INTERVAL, p.requestedNext);
            }
        }
    }

    private Polling find(DownloadModuleId id) {
        Iterator<Polling> it = pollings.iterator();
        while (it.hasNext()) {
            Polling p = it.next();
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Polling find(SoftwareEntry entry) {
        Iterator<Polling> it = pollings.iterator();
        while (it.hasNext()) {
            Polling p = it.next();
            if (p.entry == entry) {
                return p;
            }
        }
        return null;
    }
}
