package no.dravivio.client.appl.nl;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * Replays a list of notifications to a listener (such as a notification container), one at a
 * time with a pause between them, over and over until stopped; used to try the notification
 * list out without a server.
 */
public class AlarmGenerator extends Thread {
    private final NotificationListener listener;
    private final List<Notification> notifications;
    private final long interval;
    private volatile boolean running = true;

    /**
     * @param listener told of each notification
     * @param notifications the notifications to replay
     * @param interval pause between two notifications, in milliseconds
     */
    public AlarmGenerator(NotificationListener listener, List<Notification> notifications, long interval) {
        super("AlarmGenerator");
        setDaemon(true);
        this.listener = listener;
        this.notifications = new ArrayList<Notification>(notifications);
        this.interval = interval;
    }

    public void run() {
        while (running && !notifications.isEmpty()) {
            for (Notification n : notifications) {
                if (!running) {
                    return;
                }
                listener.handleNotification(n, null);
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Stops the replay. */
    public void stopIt() {
        running = false;
        interrupt();
    }
}
