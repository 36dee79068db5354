package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * Creates alarm notifications.
 */
public final class AlarmNotificationFactory {

    private AlarmNotificationFactory() {
    }

    /**
     * A new alarm on the given alarm point with the given sequence number, time stamped now.
     */
    public static AlarmNotification createNotification(MOID source, long sequenceNumber) {
        return new AlarmNotification(source, sequenceNumber);
    }
}
