package no.dravivio.mgt.notification;

/**
 * Event (type 9): something an NE reported that is no alarm, identified by its event id.
 */
public class EventNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 9;

    public static final String EVENT_ID = "EventId";
    public static final String EVENT_TYPE = "EventType";

    public EventNotification(Object source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    /**
     * @param neTimeStamp the time the NE reported the event
     */
    public EventNotification(Object source, long sequenceNumber, long neTimeStamp) {
        super(source, sequenceNumber);
        setNeTimeStamp(neTimeStamp);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public String getEventId() {
        return (String) get(EVENT_ID);
    }

    public void setEventId(String eventId) {
        put(EVENT_ID, eventId);
    }

    public String getEventType() {
        return (String) get(EVENT_TYPE);
    }

    public void setEventType(String eventType) {
        put(EVENT_TYPE, eventType);
    }
}
