package no.dravivio.mgt.notification;

/**
 * Passes each notification it handles on to its listeners whose filter matches it.
 */
public interface NotificationHandler extends NotificationBroadcaster, NotificationListener {
}
