package no.dravivio.mgt.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MBeanNotificationInfo;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.server.ClientNotifSenderThread;

/**
 * Passes every notification it is handed on to the listeners whose filter matches it. Without a
 * sender thread the listeners are called on the caller's thread; with one (a client session's
 * handler) the deliveries are queued on that thread.
 * <p>
 * As a service it may take the property "Source": the name of another notification handler whose
 * notifications this one passes on as well (the client handler takes all server notifications
 * this way).
 */
public class NotificationHandlerImpl extends DefaultBaseService implements NotificationHandler {
    private static final Logger log = Logger.getLogger();

    private final List entries = new ArrayList();
    private ClientNotifSenderThread sender;
    private NotificationHandler source;

    public NotificationHandlerImpl() {
        this(null);
    }

    /**
     * @param sender the thread that delivers to the listeners, or null to deliver at once
     */
    public NotificationHandlerImpl(ClientNotifSenderThread sender) {
        this.sender = sender;
    }

    public void init(Properties properties) {
        super.init(properties);
        String sourceName = properties == null ? null : properties.getProperty("Source");
        if (sourceName != null) {
            source = (NotificationHandler) ServiceLocator.getInstance().lookup(sourceName, true);
        }
    }

    public void startup() {
        if (sender != null && !sender.isAlive()) {
            sender.start();
        }
        if (source != null) {
            source.addNotificationListener(this, null, null);
        }
        super.startup();
    }

    public void shutdown() {
        super.shutdown();
        if (source != null) {
            source.removeNotificationListener(this);
        }
        if (sender != null) {
            sender.shutdown();
        }
        synchronized (entries) {
            entries.clear();
        }
    }

    public ClientNotifSenderThread getSenderThread() {
        return sender;
    }

    public int getListenerCount() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        synchronized (entries) {
            entries.add(new Entry(listener, filter, handback));
        }
    }

    /**
     * Removes every subscription of the listener.
     */
    public void removeNotificationListener(NotificationListener listener) {
        synchronized (entries) {
            Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                Entry e = (Entry) iter.next();
                if (e.listener.equals(listener)) {
                    iter.remove();
                }
            }
        }
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[0];
    }

    public void handleNotification(Notification notification, Object handback) {
        if (notification == null) {
            return;
        }
        List copy;
        synchronized (entries) {
            copy = new ArrayList(entries);
        }
        // a handler passing them on (to the clients) comes after the other listeners, so what they
        // add goes along (the fault manager: the alarm a clear ends)
        copy.sort((a, b) -> Boolean.compare(((Entry) a).listener instanceof NotificationHandler,
            ((Entry) b).listener instanceof NotificationHandler));
        Iterator iter = copy.iterator();
        while (iter.hasNext()) {
            Entry e = (Entry) iter.next();
            try {
                if (e.filter == null || e.filter.match(notification)) {
                    if (sender != null) {
                        sender.send(e.listener, notification, e.handback);
                    } else {
                        e.listener.handleNotification(notification, e.handback);
                    }
                }
            } catch (Throwable t) {
                log.warn("Listener failed handling " + notification, t);
            }
        }
    }

    public void handleNotifications(List notifications, Object handback) {
        Iterator iter = notifications.iterator();
        while (iter.hasNext()) {
            handleNotification((Notification) iter.next(), handback);
        }
    }

    private static class Entry {
        final NotificationListener listener;
        final NotificationFilter filter;
        final Object handback;

        Entry(NotificationListener listener, NotificationFilter filter, Object handback) {
            this.listener = listener;
            this.filter = filter;
            this.handback = handback;
        }
    }
}
