package no.dravivio.mgt.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * Delivers notifications to (remote) listeners on a thread of its own, so a slow client never
 * holds up the handler that sends them. When more than {@link #MAX_QUEUE} deliveries wait, the
 * oldest are dropped and the drop listeners are told.
 */
public class ClientNotifSenderThread extends Thread {
    private static final Logger log = Logger.getLogger();

    /** Deliveries kept waiting at most; older ones are dropped beyond this. */
    public static final int MAX_QUEUE = 10000;

    private final LinkedList queue = new LinkedList();
    private final List dropListeners = new ArrayList();
    private NotificationHandler source;
    private volatile boolean running = true;

    public ClientNotifSenderThread(ThreadGroup group, String name) {
        super(group, name);
        setDaemon(true);
    }

    /**
     * @param source the handler reported as source of drop events
     */
    public void setSource(NotificationHandler source) {
        this.source = source;
    }

    public void addDropListener(CommStatusListener listener) {
        synchronized (dropListeners) {
            dropListeners.add(listener);
        }
    }

    /**
     * @return the number of deliveries waiting
     */
    public int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Queues one delivery of a notification to a listener.
     */
    public void send(NotificationListener listener, Notification notification, Object handback) {
        int dropped = 0;
        synchronized (queue) {
            queue.addLast(new Object[] {listener, notification, handback});
            while (queue.size() > MAX_QUEUE) {
                queue.removeFirst();
                dropped++;
            }
            queue.notifyAll();
        }
        if (dropped > 0) {
            fireDropped(dropped);
        }
    }

    private void fireDropped(int dropped) {
        NotificationDropEvent event = new NotificationDropEvent(source, dropped);
        List copy;
        synchronized (dropListeners) {
            copy = new ArrayList(dropListeners);
        }
        Iterator iter = copy.iterator();
        while (iter.hasNext()) {
            ((CommStatusListener) iter.next()).notificationDropped(event);
        }
    }

    /**
     * Stops the thread; deliveries still waiting are discarded.
     */
    public void shutdown() {
        running = false;
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    public void run() {
        while (running) {
            Object[] item = null;
            synchronized (queue) {
                while (running && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
                if (!queue.isEmpty()) {
                    item = (Object[]) queue.removeFirst();
                }
            }
            if (item != null) {
                try {
                    ((NotificationListener) item[0]).handleNotification((Notification) item[1], item[2]);
                } catch (Throwable t) {
                    log.warn("Failed delivering notification on " + getName(), t);
                }
            }
        }
    }
}
